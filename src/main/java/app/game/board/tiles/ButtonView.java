package app.game.board.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import app.game.board.DurakUiHelper;
import app.game.board.R;

public final class ButtonView extends PositionedView { /// Toolbar button drawing a drawable resource and acting on taps by that resource
	private int image=0; /// Drawable resource id of the button
	private Bitmap bitmap=null; /// Icon scaled to marginLarge
	
	public ButtonView(final Context context,int resid){ /// Creates the button for the given drawable resource
		super(context,null,0,0,0,0);
		try{
			image = resid;
			bitmap=DurakUiHelper.loadScaledResource(this.getContext().getResources(), image, DurakUiHelper.marginLarge, DurakUiHelper.marginLarge);
			// Example: with marginLarge 48 the button spans x 48..96 and y 0..48.
			bounds.set(DurakUiHelper.marginLarge,0,DurakUiHelper.marginLarge*2,DurakUiHelper.marginLarge); } /// Loads the icon and places it one marginLarge from the left
		catch(Throwable a){ DurakUiHelper.logDebug("tBo_", a.getMessage()); }
	}
	
	/// Draws the icon into the button bounds
	
	@Override
	public void onDraw(final Canvas canvas) {
		try{
			if(bitmap!=null){ canvas.drawBitmap(bitmap,null,bounds,null); } }
		catch(Throwable a){ DurakUiHelper.logDebug("tBo_D", a.getMessage()); }
	}
	
	/// Consumes down and up; on up runs the action of this button unless dismissOverlay() returns true
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		try{
			switch(event.getAction()){
			case MotionEvent.ACTION_UP: performClick();
			// An open overlay is only dismissed; the button's own action waits for the next tap.
			if(DurakUiHelper.gameBoard!=null){ if(DurakUiHelper.gameBoard.dismissOverlay()){} else {
				// The options button works in every connection mode. Any other button shows
				// message 67 while connectionMode is 0.
				if(image==R.drawable.but_opts){ DurakUiHelper.gameBoard.showMenuOverlay(); } /// Options button opens the menu
				else if(DurakUiHelper.connectionMode==0){ DurakUiHelper.showMessageById(67, 1); }
				else if(image==R.drawable.but_audi){ /// Audio button needs storage and recording permissions
					// 0 is PackageManager.PERMISSION_GRANTED. Both permissions must be granted;
					// otherwise message 69 is shown.
					if(ContextCompat.checkSelfPermission(DurakUiHelper.gameBoard.getContext(),"android.permission.WRITE_EXTERNAL_STORAGE")==0&&ContextCompat.checkSelfPermission(DurakUiHelper.gameBoard.getContext(),"android.permission.RECORD_AUDIO")==0){
						DurakUiHelper.gameBoard.showRecordOverlay();
					} else { DurakUiHelper.showMessageById(69,1); }
				} } } /// Falls through to consume the event
			case MotionEvent.ACTION_DOWN: return true;
			default: return false; }
		}
		catch(Throwable a){ DurakUiHelper.logDebug("tBo_T", a.getMessage()); }
		// Reached only when handling the event threw.
		return false;
	}
	
	@Override
	public boolean performClick() { /// Calls super and reports the click as handled
		super.performClick();
		return true;
	}
}
