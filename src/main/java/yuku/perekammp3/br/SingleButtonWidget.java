package yuku.perekammp3.br;

/**
 * Widget with single toggle button.
 */
public class SingleButtonWidget extends CommonRecordingWidget {
	/**
	 * Layout and state handling for this widget live in
	 * CommonRecordingWidget.UpdateService.buildRemoteViews.
	 */
	public static final String TAG = SingleButtonWidget.class.getSimpleName();
}
