package ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad network's banner view; the ad network is not rebuilt. It loads nothing and
 * shows a plain placeholder text.
 */
public class AdView extends TextView {
    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setText("Ad");
    }
}
