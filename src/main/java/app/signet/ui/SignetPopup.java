/*
 * Builds and shows a centered popup whose layout comes from ViewFactory. The Builder keeps the
 * title, message, icon and handler, and build wires the listeners. DismissListener and
 * CancelClickListener both report message 2115 through the builder's handler, and the shared
 * static dismissEnabled decides which of the two sends it. The touch interceptor swallows touches
 * outside the content view.
 */
package app.signet.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.org.bjca.signet.component.core.util.ViewFactory;

import java.io.IOException;

public class SignetPopup extends PopupWindow {
    /**
     * Static, so it is shared by every popup; build resets it to true, and the cancel button sets
     * it to false before dismissing.
     */
    public static boolean dismissEnabled = true;


    public SignetPopup(Context context) {
        super(context);
    }


    @SuppressLint("NewApi")
    public static class Builder {

        private Context context;
        private Drawable icon;
        private String title;
        private TextView titleView;
        private String message;
        private TextView messageView;
        private ImageView iconView;
        private Button confirmButton;

        /**
         * Package-private so the listeners can send messages through it.
         */
        Handler handler;

        public Builder(Context context, Handler handler) {
            this.context = context;
            this.handler = handler;

        }


        @SuppressLint("NewApi")
        public Builder setIcon(Drawable icon) {
            // Updates both the stored field and the view; iconView is only assigned in build, so
            // this relies on build having run.
            this.icon = icon;
            this.iconView.setBackground(icon);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            this.titleView.setText(title);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            this.messageView.setText(message);
            return this;
        }

        public SignetPopup build() {

            SignetPopup popup = new SignetPopup(context);
            // Reset for each new popup, since the previous one may have left it false.
            SignetPopup.dismissEnabled = true;

            View contentView = ViewFactory.createPopupView(context);

            popup.setContentView(contentView);

            popup
                    .setOnDismissListener(new DismissListener(this));

            // 设置SingnetPopupWindow可聚焦
            popup.setFocusable(true);

            popup
                    .setTouchInterceptor(new OutsideTouchListener(this, contentView));

            AssetManager am = context.getAssets();
            try {
                am.open("MsspClient/icons/btn_back.png").close();
            } catch (IOException e) {
            }
            popup.setBackgroundDrawable(null);
            popup.showAtLocation(contentView, Gravity.CENTER, 0, 0);

            popup.showAsDropDown(contentView);

            // Title, message and icon are applied only after showing, each view found by a fixed
            // id that the ViewFactory layout must contain; values set earlier on the Builder are
            // picked up here.
            this.titleView = contentView
                    .findViewById(1610612737);
            /** 设置标题 */
            titleView.setText(title);

            this.messageView = contentView
                    .findViewById(1610612740);
            /** 设置信息内容 */
            messageView.setText(message);

            this.confirmButton = contentView
                    .findViewById(1610612741);

            this.confirmButton.setOnClickListener(new CancelClickListener(this, popup));

            this.iconView = contentView
                    .findViewById(1610612738);
            /** 设置标图 */
            iconView.setBackground(icon);
            return popup;
        }

    }
}
