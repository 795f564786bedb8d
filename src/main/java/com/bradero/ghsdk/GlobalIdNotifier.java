/*
 * Holds one optional listener and passes each global ID that native code reports through
 * _refreshFromJni straight to it, on the calling thread.
 */
package com.bradero.ghsdk;

class GlobalIdNotifier {

    protected static GlobalIdNotifier _instance;
    private Types.GlobalIdListener _cb;
    private static final String _tag = "globalid-notifier-java";

    public GlobalIdNotifier() {
        _cb = null;
        // Each construction replaces the shared instance, so instance() no longer returns an
        // earlier listener.
        _instance = this;
    }

    public static GlobalIdNotifier instance() {
        if (_instance == null) {
            _instance = new GlobalIdNotifier();
        }
        return _instance;
    }

    public void refresh(String globalId) {
        // With no listener set, the ID is dropped.
        if (_cb != null) {
            _cb.onChanged(globalId);
        }
    }

    public void setGlobalIdListener(Types.GlobalIdListener cb) {
        _cb = cb;
    }

    // Called from native
    @SuppressWarnings("unused")
    private static void _refreshFromJni(final String globalId) {
        GlobalIdNotifier.instance().refresh(globalId);
    }
}
