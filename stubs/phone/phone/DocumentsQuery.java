// Stands in for the phone's content resolver where Robolectric's differs: Android hands every query to
// a provider in the Bundle form, while Robolectric passes the old form on, which DocumentsProvider refuses.
package phone;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class DocumentsQuery {
    @RealObject private DocumentsProvider provider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
