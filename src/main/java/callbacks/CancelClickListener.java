/*
 * Answers false through a method channel result when the dialog button it is set on is clicked,
 * whatever the dialog or button.
 */
package callbacks;

import android.content.DialogInterface;

import io.flutter.plugin.common.MethodChannel;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final MethodChannel.Result result;

    public CancelClickListener(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        result.success(false);
    }
}
