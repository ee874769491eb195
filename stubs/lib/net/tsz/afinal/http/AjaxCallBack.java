package net.tsz.afinal.http;

/**
 * Stand-in for afinal's request callback (afinal is not served). FinalHttp calls each method on
 * the main thread; the defaults do nothing.
 */
public abstract class AjaxCallBack<T> {

    public void onStart() {
    }

    public void onSuccess(T t) {
    }

    /** errorNo is the HTTP status of a refused reply, or 0 when no reply came. */
    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
