// Stand-in for the Media3 library (androidx.media3), which the package registries here do not serve.
package androidx.media3.transformer;

public final class ExportException extends Exception {
    ExportException(String message, Throwable cause) { super(message, cause); }
}
