package app.game.board.tiles;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import app.game.board.DurakUiHelper;
import app.game.board.R;

public final class InfoTile extends PositionedView { /// Tile drawing a background, an optional mode icon and a text for its value
	private int value=0; /// Value code shown by the tile and reported on tap
	private String label=""; /// Text shown when the value has no text of its own
	private Bitmap icon=null; /// Background bitmap scaled to the tile size
	private final Rect iconBounds=new Rect(); /// Area of the mode icon
	/**
	 * Created on the first onDraw and reused after that, so baseSize is read only at that point.
	 */
	private Paint painter=null; /// Text paint, created on first draw
	
	/// Creates a tile at the given position and size with an initial value and a background drawable.
	
	public InfoTile(final Context context, View anchor, float xpos, float ypos, float tileWidth, float tileHeight, int initialValue, int iconId) {
		super(context, anchor, xpos, ypos, tileWidth, tileHeight);
		try{
			final Resources res=getContext().getResources(); /// Loads the background at the tile size
			icon=DurakUiHelper.loadScaledResource(res,iconId,(int)tileWidth,(int)tileHeight);
			bounds.set(0,0,(int)tileWidth,(int)tileHeight); /// Background covers the whole tile
			// The icon is a square whose side is tileHeight minus twice marginLarge/6. Example:
			// marginLarge 60 and tileHeight 80 give (10,10,70,70).
			iconBounds.set(DurakUiHelper.marginLarge/6,DurakUiHelper.marginLarge/6,(int)(tileHeight-DurakUiHelper.marginLarge/6),(int)(tileHeight-DurakUiHelper.marginLarge/6)); /// Square icon area inset from the tile height
			value=initialValue;
		} catch(Throwable a){ DurakUiHelper.logDebug("tB_", a.getMessage()); }
	}
	
	public int getValue(){
		return value;
	}
	
	/// Sets the value on the UI thread and redraws
	public void setValue(final int newVal){
		// Callable from any thread. getValue keeps returning the old value until the posted
		// runnable has run.
		Handler handler = new Handler(getContext().getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				try{ value=newVal; invalidate(); }
				catch(Throwable b){ DurakUiHelper.logException("tB_SR", b); } } });
	}
	
	/// Sets the label on the UI thread and redraws
	public void setLabel(final String newVal){
		Handler handler = new Handler(getContext().getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				try{ label=newVal; invalidate(); }
				catch(Throwable b){ DurakUiHelper.logException("tB_SS", b); } } });
	}
	
	/// Draws the background, the icon for values 11..14 and the text of the value or the label
	
	@Override
	public void onDraw(final Canvas canvas) {
		try{
			if(painter==null){ painter=new Paint(Paint.ANTI_ALIAS_FLAG); painter.setStyle(Paint.Style.FILL); painter.setTypeface(Typeface.DEFAULT_BOLD); painter.setTextSize(DurakUiHelper.baseSize); painter.setColor(0xFFFFE0B0); }
			if(icon!=null){ canvas.drawBitmap(icon, null, bounds, null); }
			String text=Strings.get(value); if(text.length()==0){ text=label; } if(text.length()==0){ return; } /// Falls back to the label; nothing more is drawn without text
			int textX;
			// Example: marginLarge 60 puts the text 12 px from the left when no icon is drawn.
			textX = DurakUiHelper.marginLarge / 5;
			// Values other than 11..14 keep icoId 0. The icon is drawn and the text moved only
			// when loadScaledResource returns a bitmap, and it is loaded again on every draw.
			int icoId=0; /// Icon resource for the value
			switch(value){
			case 11:icoId=R.drawable.ico_andr;break;
			case 12:icoId=R.drawable.ico_btoo;break;
			case 13:icoId=R.drawable.ico_inet;break;
			case 14:icoId=R.drawable.ico_wifi;break; }
			Resources res=getContext().getResources();
			if(res!=null){ /// When an icon is drawn the text starts at the tile height
			Bitmap ico=DurakUiHelper.loadScaledResource(res,icoId,iconBounds.height(),iconBounds.height());
			if(ico!=null){ canvas.drawBitmap(ico, null, iconBounds, null); textX=getHeight(); } }
			// The baseline sits baseSize below a top inset of marginLarge/5.
			canvas.drawText(text, textX, DurakUiHelper.marginLarge/5f+DurakUiHelper.baseSize, painter); }
		catch(Throwable a){ DurakUiHelper.logDebug("tB_D", a.getMessage()); }
	}
	
	/// Consumes down and up; on up reports the value to the anchor
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		try{
			switch(event.getAction()){
			case MotionEvent.ACTION_UP:
			// anchor must implement ViewIndexCallback; otherwise the cast throws, the error is
			// logged, and the event ends as at the bottom of this method.
			if(anchor!=null){
			((DurakUiHelper.ViewIndexCallback)anchor).onClick(this, value); }
					
			// ACTION_UP falls through to here, so both down and up are consumed.
			case MotionEvent.ACTION_DOWN:
			return true; }
		}
		catch(Throwable a){ DurakUiHelper.logDebug("tB_T", a.getMessage()); }
		// Reached for actions other than down and up, and after an exception; performClick runs
		// here, not on up.
		performClick();
		return false;
	}
	
	@Override
	public boolean performClick() { /// Calls super and reports the click as handled
		super.performClick();
		return true;
	}
}
