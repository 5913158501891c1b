// Stand-in for the Media3 library (androidx.media3), which the package registries here do not serve.
package androidx.media3.transformer;

public final class ExportResult {
    /** Bytes written to the output, or -1 before anything was. */
    public final long fileSizeBytes;

    ExportResult(long fileSizeBytes) { this.fileSizeBytes = fileSizeBytes; }
}
