package xyz.privoro.ember;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the Operations map: when the user lifts a finger from it, the activity loads the
 * generators of the area now on screen.
 */
public class TouchableWrapper extends FrameLayout {

	public interface UpdateMapAfterUserInteraction {
		void onUpdateMapAfterUserInteraction();
	}

	private UpdateMapAfterUserInteraction updateMapAfterUserInteraction;

	public TouchableWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The view's context must be an activity implementing UpdateMapAfterUserInteraction, or
		// this cast throws.
		updateMapAfterUserInteraction = (UpdateMapAfterUserInteraction) context;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Only the final lift of a gesture triggers the update. The event is still passed on to
		// the map.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			updateMapAfterUserInteraction.onUpdateMapAfterUserInteraction();
		}
		return super.dispatchTouchEvent(event);
	}
}
