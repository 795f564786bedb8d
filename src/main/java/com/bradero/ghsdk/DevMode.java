/*
 * Sets up a hidden developer gesture. enable stores an optional view and asks native code to turn
 * dev mode on. _initializeFromJni, called from native code, runs on the UI thread: it uses the
 * stored view, or else a GLSurfaceView found by searching the window's view tree. It then attaches
 * a touch listener that feeds GestureDetectorMulti and enables WebView contents debugging. The
 * detector classifies each finished touch as a tap or a swipe and keeps a history of them. It
 * sends the callback to native code when the last five touches were all multi-finger taps, each
 * ending within 600 ms of the one before.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class DevMode {

    /**
     * Stays null unless enable received a view, in which case no view-tree search is needed.
     */
    private static View _mainView = null;
    /**
     * Value from native code, kept so the static detector can pass it back to
     * DevModeOnGestureRecognized.
     */
    private static long _callback;

    public static void enable(View mainView) {
        _mainView = mainView;
        BradeRoSdkLib.DevModeEnable();
    }

    /**
     * Created lazily and kept across initializations, so the gesture history survives when the
     * listener is attached again.
     */
    static GestureDetectorMulti _gestureDetector;

    // Called from native. It is indeed used.
    @SuppressWarnings("unused")
    private static void _initializeFromJni(long callback) {
        _callback = callback;
        final Activity activity = Util.getMainActivity();
        // Util.getMainActivity must already be set, because it is dereferenced here. Views may
        // only be changed on the UI thread, so that work is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                View mainView = _mainView;

                if (mainView == null) {
                    // we need to discover the GL view from the root view
                    View rootView = activity.getWindow().getDecorView().getRootView();

                    ArrayDeque<View> deque = new ArrayDeque<View>();
                    View view = null;

                    // Using the deque as a stack gives a depth-first search. Children are pushed
                    // in order, so the last child is searched first.
                    deque.push(rootView);
                    while (!deque.isEmpty() && mainView == null) {
                        view = deque.pop();
                        if (view instanceof ViewGroup) {
                            // we need to push the children in the Deque
                            ViewGroup currentRootGroup = (ViewGroup) view;
                            for (int idx = 0; idx < currentRootGroup.getChildCount();
                                 ++idx) {
                                deque.push(currentRootGroup.getChildAt(idx));
                            }
                        }
                        else {
                            // Only leaf views are tested, which finds a GLSurfaceView because it
                            // is not a ViewGroup.
                            if (view instanceof GLSurfaceView) {
                                mainView = view;
                            }
                        }
                    }
                }

                if (mainView != null) {
                    if (_gestureDetector == null) {
                        _gestureDetector = new GestureDetectorMulti();
                    }
                    // This replaces any touch listener already set on the view.
                    mainView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // onTouchEvent always returns false, so the view still handles the
                            // touch itself.
                            return _gestureDetector.onTouchEvent(event);
                        }
                    });
                }

                // Turns on debugging of web contents for every WebView in the app process.
                WebView.setWebContentsDebuggingEnabled(true);

            }
        });

    }

    static class GestureDetectorMulti {

        public enum GestureType {
            kUnknown(-1),
            kDoubleTap(0x00),
            kSwipeLeft(0x01),
            kSwipeRight(0x02),
            kSwipeUp(0x03),
            kSwipeDown(0x04),
            kSingleTap(0x05),
            kSingleTapMulti(0x06),
            kDoubleTapMulti(0x07);

            private GestureType(int type) {
                this._type = type;
            }

            private int _type;
        }

        private long _lastTimeMs;
        /**
         * Maximum gap in milliseconds between the ends of consecutive touches for them to count as
         * one sequence.
         */
        private static long _timeBetweenActionsMs = 600; // time between touches, ignore if you were too slow
        /**
         * Minimum displacement in pixels along the dominant axis for a touch to count as a swipe.
         */
        private static long _minSwipeDistance = 100;
        private List<GestureType> _gestureHistory = new ArrayList<GestureType>();
        /**
         * The target sequence is five consecutive taps, each made with more than one finger.
         */
        private List<GestureType> _gestureRef = Arrays.asList(
                GestureType.kSingleTapMulti, GestureType.kSingleTapMulti,
                GestureType.kSingleTapMulti, GestureType.kSingleTapMulti,
                GestureType.kSingleTapMulti);
        private MotionEvent _firstEvent;
        private MotionEvent _lastEvent;
        private int _activePointerId;
        private double _totalDist;
        private int _pointerCount;

        public boolean onTouchEvent(MotionEvent event) {
            final int actionMasked = event.getActionMasked();
            // ACTION_DOWN starts a new touch and resets the per-touch state. _pointerCount then
            // records the most pointers seen at once, so two fingers down with one lifted early
            // still counts as 2.
            if (actionMasked == MotionEvent.ACTION_DOWN) {
                _firstEvent = MotionEvent.obtain(event);
                _lastEvent = MotionEvent.obtain(event);
                _activePointerId = event.getPointerId(0);
                _totalDist = 0.0;
                _pointerCount = 0;
            }
            _pointerCount = Math.max(_pointerCount, event.getPointerCount());
            switch (actionMasked) {
                // Only the first pointer is tracked. Segment lengths are summed, so the result is
                // path length, not displacement: 30 px right then 30 px back totals 60.
                case MotionEvent.ACTION_MOVE: {
                    final int pointerIndex = event.findPointerIndex(_activePointerId);
                    if (pointerIndex >= 0) {
                        final int lastIndex = _lastEvent.findPointerIndex(_activePointerId);
                        double dx = event.getX(pointerIndex) - _lastEvent.getX(lastIndex);
                        double dy = event.getY(pointerIndex) - _lastEvent.getY(lastIndex);
                        _totalDist += Math.sqrt(dx * dx + dy * dy);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    GestureType type = GestureType.kUnknown;
                    // A path under 50 px counts as a tap. If more than one pointer was down at any
                    // time, the tap is kSingleTapMulti.
                    if (_totalDist < 50) {
                        type = _pointerCount == 1 ? GestureType.kSingleTap : GestureType.kSingleTapMulti;
                    } else {
                        // A swipe is judged by the straight-line change of pointer index 0 from
                        // the first down event to this up event.
                        type = _evaluateSwipe(_firstEvent, event);
                    }

                    _addHistory(type);
                    break;
                }
            }
            // Updated after every event so the next move is measured from this position.
            _lastEvent = MotionEvent.obtain(event);
            return false;
        }

        private static GestureType _evaluateSwipe(MotionEvent from, MotionEvent to){
            float dx = to.getX() - from.getX();
            float dy = to.getY() - from.getY();
            float absDx = Math.abs(dx);
            float absDy = Math.abs(dy);
            // swipe should be horizontal or vertical
            if (absDy / absDx < 0.5 || absDx / absDy < 0.5) {
                if (absDx > absDy) {
                    if (dx < - _minSwipeDistance) {
                        return GestureType.kSwipeLeft;
                    } else if (dx > _minSwipeDistance) {
                        return GestureType.kSwipeRight;
                    }
                } else if (absDy > absDx) {
                    if (dy < - _minSwipeDistance) {
                        return GestureType.kSwipeUp;
                    } else if (dy > _minSwipeDistance) {
                        return GestureType.kSwipeDown;
                    }
                }
            }
            return GestureType.kUnknown;
        }

        private boolean _isActionOnTime(){
            long curMs = System.nanoTime()/1000000;
            // _lastTimeMs is updated on every call, so each gap is measured from the end of the
            // previous touch whether or not that touch was on time.
            boolean ret = (curMs-_lastTimeMs < _timeBetweenActionsMs);
            _lastTimeMs = curMs;
            return ret;
        }

        private boolean _addHistory(GestureType type){
            // A late touch clears the history but is still added afterwards, so it starts a new
            // sequence.
            if (!_isActionOnTime()) {
                _resetHistory();
            }
            _gestureHistory.add(type);
            if (_gestureDetected()) {
                return true;
            }
            return false;
        }

        private void _resetHistory() {
            _gestureHistory.clear();
        }

        private boolean _gestureDetected(){
            if(_gestureHistory.size() < _gestureRef.size()){
                return false;
            }
            // Only the last five entries are compared. The history is not cleared after a match,
            // so each further on-time multi-finger tap triggers again.
            List<GestureType> subList = _gestureHistory.subList(_gestureHistory.size() - _gestureRef.size(), _gestureHistory.size());
            boolean matching = subList.equals(_gestureRef);
            if (matching) {
                BradeRoSdkLib.DevModeOnGestureRecognized(DevMode._callback);
            }
            return matching;
        }
    }

}
