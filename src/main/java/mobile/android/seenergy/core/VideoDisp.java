/*
 * A custom View that shows raw RGB frames, scaled into the view with optional aspect-ratio
 * letterboxing and a digital zoom and pan. setVideoData converts each frame's 3-bytes-per-pixel
 * buffer to ARGB ints, copies them into a cached bitmap that is rebuilt only when the frame size
 * changes, requests a redraw and updates a frames-per-second estimate. onDraw then paints the
 * background color, crops the bitmap when zoom is set and draws the result into the rectangle from
 * getActualDrawRect. The zoom, pan and ratio setters only store state and invalidate, so their
 * effect appears on the next draw.
 */
package mobile.android.seenergy.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;

public class VideoDisp extends View {

	/// ********** Private Area **********
    private Bitmap m_rBitmap;
    /**
     * Painted by onDraw itself, since setBackgroundColor stores the color here instead of passing
     * it to View.
     */
    private int m_nBackgroundColor = Color.BLACK;
    private int m_nVideoWidth = 0;
    private int m_nVideoHeight = 0;
    private boolean m_bKeepRatio = true;
    /**
     * Zoom scale 0 means no zoom; the offsets add up pan movements in view pixels and onDraw
     * rewrites them when the crop hits a frame edge.
     */
    private int m_nDigiZoomScale = 0, m_nDigiXOff = 0, m_nDigiYOff = 0;
    
    
    /// FPS
    private static final int FPS_COUNT_PERIOD = 2500;
    private int m_nFramesInPeriod = 0;
   	private Date m_dtLastRecordTime = new Date();
   	private double m_fFPS = 0.0;
    
	public VideoDisp(Context context) {
		super(context);
	}
	public VideoDisp(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public VideoDisp(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setBackgroundColor (int color) {
		m_nBackgroundColor = color;
		invalidate();
	}
	
	public void setVideoData(byte [] pVideoData, int nWidth, int nHeight) {
		// The bitmap is reused while the frame size stays the same and rebuilt only on the first
		// frame or a size change.
		if(m_rBitmap == null || m_nVideoWidth != nWidth || m_nVideoHeight != nHeight) {
			m_nVideoWidth = nWidth;
			m_nVideoHeight = nHeight;
			m_rBitmap = Bitmap.createBitmap(m_nVideoWidth, m_nVideoHeight, Bitmap.Config.ARGB_8888);
		}
		
		// The color array needs nWidth * nHeight entries, that is 3 bytes per pixel in the input.
		m_rBitmap.setPixels(convertByteToColor(pVideoData), 0, nWidth, 0, 0, nWidth, nHeight);
		invalidate();
		
		m_nFramesInPeriod++;
		Date now = new Date();
		if(now.getTime() - m_dtLastRecordTime.getTime() >= FPS_COUNT_PERIOD) {
			// Frames per real elapsed second: 60 frames over 2900 ms give 20.7. Because the
			// period is at least 2500 ms, the divisor is never zero.
			m_fFPS = (double) m_nFramesInPeriod * 1000.0 / (now.getTime() - m_dtLastRecordTime.getTime());
			m_nFramesInPeriod = 0;
			m_dtLastRecordTime = now;
		}
	}
	
	public double getFPS() {
		return m_fFPS;
	}
	
	/**
	 * Scale s crops to (5 - s) / 5 of the frame in each direction, so 1 shows 80 % and 4 shows 20
	 * %.
	 */
	public void setDigiZoomScale(int nScale) {
		m_nDigiZoomScale = nScale;
		invalidate();
	}
	
	/**
	 * Adds to the stored offsets rather than replacing them, so callers pass movements since the
	 * last call.
	 */
	public void setDigiPTZXYOffset(int nXOff, int nYOff) {
		m_nDigiXOff += nXOff;
		m_nDigiYOff += nYOff;
		invalidate();
	}
	
	public boolean getKeepRatio() {
		return m_bKeepRatio;
	}
	
	public void setKeepRatio(boolean bKeepRatio) {
		m_bKeepRatio = bKeepRatio;
		invalidate();
	}
	
	/**
	 * With a 1000 x 600 view and a 640 x 480 frame the ratios are 1.5625 and 1.25; the smaller
	 * gives 800 x 600, centred at x 100, and the rect is set to (100, 0, 899, 599).
	 */
	protected Rect getActualDrawRect() {
		Rect rc = new Rect(0, 0, this.getWidth(), this.getHeight());
		
		if(m_bKeepRatio) {
			double fRatioW = (double)rc.width() / m_nVideoWidth;
			double fRatioH = (double)rc.height() / m_nVideoHeight;
			double fRatio = Math.min(fRatioW, fRatioH);
			int nWidth = (int)(m_nVideoWidth * fRatio);
			int nHeight = (int)(m_nVideoHeight * fRatio);
			
			int x = Math.abs(rc.width() - nWidth) / 2;
			int y = Math.abs(rc.height() - nHeight) / 2;
			rc.set(x, y, x + nWidth - 1, y + nHeight - 1);
		}
		
		return rc;
	}
	
	public boolean saveSnapshot() {
		boolean bRet = true;
		
		try {
			// Snapshots go into media/NVRsnapshots under external storage; mkdirs creates the
			// folders when missing.
			String strPath = Environment.getExternalStorageDirectory().getPath() + "/media/NVRsnapshots";
			File f = new File(strPath);
			f.mkdirs();
			
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			
			// The name holds year, month, day, hour, minute and second zero-padded; Calendar
			// months start at 0, hence the +1, and two snapshots in the same second share a name.
			String filename = String.format("%s/snapshot%04d%02d%02d%02d%02d%02d.png", strPath, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
			// PNG is lossless, so the quality argument 90 has no effect. Any failure, including
			// having no frame yet, is logged and reported as false, and the file is closed.
			try (FileOutputStream out = new FileOutputStream(filename)) {
				m_rBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			}
		} catch(Exception e) {
			Log.e("Video snapshot save", e.toString());
			bRet = false;
		}
		
		return bRet;
	}
	
	@Override
	protected void onDraw (Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(m_nBackgroundColor);
		
		// Before the first frame arrives only the background is painted.
		if(m_rBitmap != null && m_nVideoWidth > 0 && m_nVideoHeight > 0) {
			int nSrcWidth = m_nVideoWidth, nSrcHeight = m_nVideoHeight;
			
			if(m_nDigiZoomScale > 0) {
				// For a 640 x 480 frame at scale 1 the crop is 512 x 384, centred at (64, 48)
				// before panning.
				int nWidth = m_nVideoWidth * (5 - m_nDigiZoomScale) / 5;
				int nHeight = m_nVideoHeight * (5 - m_nDigiZoomScale) / 5;
				// Offsets in view pixels are converted to source pixels by the frame-to-view
				// ratio; subtracting them moves the crop opposite to the pan.
				int x = (m_nVideoWidth - nWidth) / 2 - m_nDigiXOff * m_nVideoWidth / this.getWidth();
				int y = (m_nVideoHeight - nHeight) / 2 - m_nDigiYOff * m_nVideoHeight / this.getHeight();
				
				// Clamp the zoomed region inside the source frame and adjust the stored offsets
				if(y < 0) {
					y = 0;
					// The stored offset is reset to the value that lands exactly on this edge, so
					// later pans start from the edge instead of from the earlier overshoot.
					m_nDigiYOff = (int)(((m_nVideoHeight - nHeight) / 2) / ((float)m_nVideoHeight / this.getHeight()));
				} else if(y > m_nVideoHeight - m_nVideoHeight * (5 - m_nDigiZoomScale) / 5) {
					y = m_nVideoHeight - m_nVideoHeight * (5 - m_nDigiZoomScale) / 5;
					m_nDigiYOff = (int)(((m_nVideoHeight - nHeight) / 2 - y) / ((float)m_nVideoHeight / this.getHeight()));
				}
				if(x < 0) {
					x = 0;
					// With a 640-wide frame in a 1280-wide view at scale 1, an offset of 200 gives
					// x = 64 - 100 = -36; x becomes 0 and the offset 64 / 0.5 = 128, which
					// computes back to 0.
					m_nDigiXOff = (int)(((m_nVideoWidth - nWidth) / 2) / ((float)m_nVideoWidth / this.getWidth()));
				} else if(x > m_nVideoWidth - m_nVideoWidth * (5 - m_nDigiZoomScale) / 5) {
					x = m_nVideoWidth - m_nVideoWidth * (5 - m_nDigiZoomScale) / 5;
					m_nDigiXOff = (int)(((m_nVideoWidth - nWidth) / 2 - x) / ((float)m_nVideoWidth / this.getWidth()));
				}
				
				Bitmap bmp = Bitmap.createBitmap(m_rBitmap, x, y, nWidth, nHeight);
				canvas.drawBitmap(bmp, null, getActualDrawRect(), null);
			} else {
				canvas.drawBitmap(m_rBitmap, null, getActualDrawRect(), null);
			}
		}
	}
	
	/**
	 * Returns the unsigned value of a byte, 0..255; (byte)0xC8, which Java holds as -56, gives
	 * nibbles 12 and 8, so 200.
	 */
	private static int convertByteToInt(byte data) {
		int highNibble = (data >> 4) & 0x0F;
		int lowNibble = 0x0F & data;
		
		return highNibble * 16 + lowNibble;
	}
	
	/**
	 * Packs each R, G, B byte triple into one opaque ARGB int; empty input returns null, and 7
	 * bytes give three pixels of which only the first two carry data.
	 */
	private static int[] convertByteToColor(byte[] data) {
		int size = data.length;
		
		if(size == 0)
			return null;
		
		int nPartialPixel = 0;
		if(size % 3 != 0)
			nPartialPixel = 1;
		
		int[] color = new int[size / 3 + nPartialPixel];
		int red, green, blue;
		
		if(nPartialPixel == 0) {
			for(int i = 0; i < color.length; i++) {
				red = convertByteToInt(data[i*3]);
				green = convertByteToInt(data[i*3+1]);
				blue = convertByteToInt(data[i*3+2]);
				
				color[i] = (red << 16) | (green << 8) | blue | 0xFF000000;
			}
		} else {
			// The incomplete trailing pixel is left black
			for(int i = 0; i < color.length - 1; i++) {
				red = convertByteToInt(data[i*3]);
				green = convertByteToInt(data[i*3+1]);
				blue = convertByteToInt(data[i*3+2]);
				
				color[i] = (red << 16) | (green << 8) | blue | 0xFF000000;
			}
			
			color[color.length - 1] = Color.BLACK;
		}
		
		return color;
	}
}
