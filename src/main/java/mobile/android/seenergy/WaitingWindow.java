/*
 * Inflates the toastwaiting layout, sets the message in white, and shows it as a 300 by 200 pixel,
 * non-touchable popup centered on screen, returning the popup so the caller can dismiss it.
 */
package mobile.android.seenergy;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

public class WaitingWindow {
	public static PopupWindow show(LayoutInflater layoutinflater,String strMessage){
    	  View popupRoot = layoutinflater.inflate(R.layout.toastwaiting, null);
 	      TextView textView =(TextView)popupRoot.findViewById(R.id.textViewWaitingMessage);
 	      textView.setText(strMessage);
 	      textView.setTextColor(Color.WHITE);
 	      PopupWindow popup = new PopupWindow(popupRoot, 300, 200);
    	  popup.setTouchable(false);
          popup.showAtLocation(layoutinflater.inflate(R.layout.toastwaiting, null),
               Gravity.CENTER, 0, 0);
         return popup;
    }
}
