package galvavex.mobile;

/**
 * Shows a pushed "msg" in the same popup as message_popup_Activity.
 */
public class PushAlertActivity extends message_popup_Activity {
}
