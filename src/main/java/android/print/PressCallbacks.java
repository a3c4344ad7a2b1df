/*
 * Turns the print framework's layout and write result callbacks into calls on one Done listener:
 * successes go to laidOut or written, while failures and cancellations both end in failed with a
 * reason that is never null. It sits in android.print because these callback classes' constructors
 * are not public.
 */
package android.print;

/**
 * Builds layout and write result callbacks for a PrintDocumentAdapter and
 * forwards their outcomes to a {@link Done}.
 */
public final class PressCallbacks {

    private PressCallbacks() {}

    /** What the press needs to know when layout or write finishes. */
    public interface Done {
        void laidOut(PrintDocumentInfo info);
        void written(PageRange[] pages);
        void failed(CharSequence reason);
    }

    public static PrintDocumentAdapter.LayoutResultCallback layout(final Done d) {
        return new PrintDocumentAdapter.LayoutResultCallback() {
            // The changed flag is dropped, so the listener cannot tell a reused layout from a new
            // one.
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                d.laidOut(info);
            }
            @Override public void onLayoutFailed(CharSequence error) {
                d.failed(error == null ? "layout failed" : error);
            }
            // Cancellation is reported as a failure, since Done has no separate cancel path.
            @Override public void onLayoutCancelled() {
                d.failed("layout cancelled");
            }
        };
    }

    public static PrintDocumentAdapter.WriteResultCallback write(final Done d) {
        return new PrintDocumentAdapter.WriteResultCallback() {
            @Override public void onWriteFinished(PageRange[] pages) {
                d.written(pages);
            }
            @Override public void onWriteFailed(CharSequence error) {
                d.failed(error == null ? "write failed" : error);
            }
            @Override public void onWriteCancelled() {
                d.failed("write cancelled");
            }
        };
    }
}
