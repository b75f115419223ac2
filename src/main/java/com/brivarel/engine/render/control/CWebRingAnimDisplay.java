/*
 * Shows either a looping loading animation or a tappable load-failure message, depending on the
 * constructor flag. init() must run first: it loads and scales the bitmaps and works out every
 * text and image position from the screen width, using 480 as the base width. After that,
 * setRealVisible() submits the periodic animation, step() moves to the next frame, and onDraw()
 * paints the frame or the failure message from the precomputed fields. release() recycles whatever
 * bitmaps init() kept.
 */
package com.brivarel.engine.render.control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.brivarel.engine.render.core.Animation;
import com.brivarel.engine.render.core.Command;
import com.brivarel.engine.render.core.CommandListener;
import com.brivarel.engine.render.core.Component;
import com.brivarel.platform.Settings;
import com.brivarel.util.ImageUtil;
import com.brivarel.util.L;
import com.brivarel.util.OOM;

public class CWebRingAnimDisplay extends Animation implements CommandListener
{

    /**
     * Period passed to submit() when the component becomes visible.
     */
    private static final int ANIMATION_PERIOD = 100;
    private int mScreenWidth;
    private String loadingString;
    private boolean isAnim = false;
    //加载失败显示
    private String mFailedString1;
    private String mFailedString2;
    private String mFailedString3;
    private int mFailedX;
    private int mFailedX1;
    private int mFailedX2;
    private int mFailedX3;
    private int mImageAnimOffX;
    private int mImageOffX;
    private int mLoadingX;
    private int mTextOff;
    private boolean mIsRunning = false;
    /**
     * Index into mImageFrames, kept in 0..8 by step().
     */
    private int mCurrentFrame;
    private Bitmap[] mImageFrames;
    private Bitmap mFailedImage;
    private int mTextY;
    private Paint paint;

    public CWebRingAnimDisplay(boolean isAnim)
    {
        // Base width for scaling; it stays in use when Settings reports a screen width of 0, so
        // every ratio below then works out to its base value.
        mScreenWidth = 480;
        this.isAnim = isAnim;
    }

    @Override
    public boolean init()
    {
        int imageSize = 0;
        int screenWidth = Settings.getScreenWidth();
        if (screenWidth != 0)
        {
            mScreenWidth = screenWidth;
        }

        // Every size is its 480-wide value scaled by integer math, so it truncates: on a 720-wide
        // screen mTextY is 35*720/480 = 52, mTextOff is 82, and imageSize is 60.
        mTextY = 35 * mScreenWidth / 480;
        mTextOff = 55 * mScreenWidth / 480;
        mImageAnimOffX = 5 * mScreenWidth / 480;
        mImageOffX = 11 * mScreenWidth / 480;
        imageSize = 40 * mScreenWidth / 480;

        setPrefSize(mStyle.width, mStyle.height);
        paint = getPaint();
        paint.setTextSize(22 * mScreenWidth / 480);
        paint.setAntiAlias(true);
        paint.setColor(0xFF333333);
        paint.setTextAlign(Paint.Align.LEFT);
        
        if (isAnim)
        {
            // Nine frames are loaded as f01 to f09. A frame that hits OutOfMemoryError stays null,
            // and onDraw() skips it.
            mImageFrames = new Bitmap[9];
            int i;
            for (i = 0; i < mImageFrames.length; i++)
            {
                try
                {
                    mImageFrames[i] = ImageUtil.getBitmap("lazyload/f0" + (i + 1) + ".png");
                }
                catch (OutOfMemoryError e)
                {
                    OOM.collectMemory();
                    mImageFrames[i] = null;
                }
            }
            loadingString = "加载中...";
            Bitmap tmpImage = null;
            for (i = 0; i < mImageFrames.length; i++)
            {
                try
                {
                    tmpImage = mImageFrames[i];
                    if (tmpImage != null)
                    {
                        mImageFrames[i] = ImageUtil.resize(tmpImage, imageSize, imageSize);
                    }
                }
                catch (OutOfMemoryError e)
                {
                    OOM.collectMemory();
                    mImageFrames[i] = null;
                    // A resize failure aborts init() with false, leaving any later frames
                    // unscaled.
                    return false;
                }
                finally
                {
                    // This recycles the bitmap held before resize. The slot keeps the resize
                    // result, or null after OutOfMemoryError. A frame already at its size comes
                    // back as itself and is kept.
                    if (tmpImage != null && tmpImage != mImageFrames[i])
                    {
                        tmpImage.recycle();
                        tmpImage = null;
                    }
                }

            }

            float strWidth = paint.measureText(loadingString);
            // Centres the image, gap and text as one group. The cast applies before the shift.
            // Example: width 720, image 60, gap 22, text 100 gives (720 - 182) >> 1 = 269.
            mLoadingX = (int) (getPrefWidth() - (imageSize + 15 * mScreenWidth / 480 + strWidth)) >> 1;
        }
        else
        {
            try
            {
                mFailedImage = ImageUtil.getBitmap("lazyload/failed.png");
                Bitmap decoded = mFailedImage;
                mFailedImage = ImageUtil.resize(mFailedImage, imageSize, imageSize);
                // As with the frames, the bitmap held before resize is recycled.
                if (decoded != null && decoded != mFailedImage)
                    decoded.recycle();
            }
            catch (OutOfMemoryError e)
            {
                OOM.collectMemory();
                mFailedImage = null;
                return false;
            }

            mFailedString1 = "加载失败! 点击";
            mFailedString2 = "这里";
            mFailedString3 = "重新加载...";
            float strWidth = paint.measureText(mFailedString1 + mFailedString2 + mFailedString3);

            // The failure group is centred the same way, then each x after it starts where the
            // previous piece ends: text after the image plus gap, and each string after the
            // measured width of the one before.
            mFailedX = (int) (getPrefWidth() - (mFailedImage.getWidth() + 15 * mScreenWidth / 480 + strWidth)) >> 1;
            mFailedX1 = mFailedX + 15 * mScreenWidth / 480 + mFailedImage.getWidth();
            mFailedX2 = (int) (mFailedX1 + paint.measureText(mFailedString1));
            mFailedX3 = (int) (mFailedX2 + paint.measureText(mFailedString2));
            // Only failure mode is focusable and gets a command listener, so only it reacts to
            // clicks.
            this.setFocusable(true);
            setCommandListener(this);
        }


        return true;
    }

    @Override
    public void setRealVisible(boolean visible)
    {
        super.setRealVisible(visible);
        if (visible)
        {
            // mIsRunning keeps a repeated visible=true from submitting a second timer.
            if (!mIsRunning)
            {
                mIsRunning = true;
                submit(ANIMATION_PERIOD, -1);
            }
        }
        else
        {
            mIsRunning = false;
        }
    }

    public boolean isRunning()
    {
        return mIsRunning;
    }

    @Override
    public void onComplete()
    {

    }

    public boolean step()
    {
        if (isAnim)
        {
            // Wraps after the last frame, e.g. index 8 goes back to 0. In failure mode the frame
            // never changes.
            mCurrentFrame = mCurrentFrame < mImageFrames.length - 1 ? mCurrentFrame + 1 : 0;
        }

        return true;
    }

    /**
     * Any refresh just repaints, because all layout is fixed in init().
     */
    public void refresh(Object data, Object param)
    {
        repaint();
    }

    public void onDraw(Canvas canvas)
    {
        if (isAnim)
        {
            // A null frame skips both the image and the loading text for that tick.
            if (mImageFrames[mCurrentFrame] != null)
            {
                canvas.drawBitmap(mImageFrames[mCurrentFrame], mLoadingX, mImageAnimOffX, null);
                canvas.drawText(loadingString, mLoadingX + mTextOff, mTextY, paint);

                if (L.DEBUG)
                {
                    L.d("CWebRingAnimDisplay", "draw image: w=" + mImageFrames[mCurrentFrame].getWidth() + ", h=" + mImageFrames[mCurrentFrame].getHeight());
                }
            }
        }
        else
        {
            if (mFailedImage != null)
            {
                canvas.drawBitmap(mFailedImage, mFailedX, mImageOffX, null);
            }

            canvas.drawText(mFailedString1, mFailedX1, mTextY, paint);
            // The shared paint is switched to orange only for the middle string and then restored,
            // so the next draw of the first string starts in the base colour.
            paint.setColor(0xFFFF6600);
            canvas.drawText(mFailedString2, mFailedX2, mTextY, paint);
            paint.setColor(0xFF333333);
            canvas.drawText(mFailedString3, mFailedX3, mTextY, paint);
        }
    }

    public boolean onCommand(Command command, Component component)
    {
        // The result of the document's onClick() is returned as whether the command was handled.
        return mDocument.onClick();
    }

    public boolean onHold(Command command, Component component)
    {
        return false;
    }

    public boolean onFocus(Command command, Component component)
    {
        return false;
    }

    @Override
    public void release()
    {
        try
        {
            // Each slot is recycled and cleared, then the array is dropped, so a second release()
            // finds nothing left to recycle.
            if (mImageFrames != null)
            {
                for (int i = 0; i < mImageFrames.length; i++)
                {
                    if (mImageFrames[i] != null)
                    {
                        mImageFrames[i].recycle();
                        mImageFrames[i] = null;
                    }
                }
                mImageFrames = null;
            }

            if (mFailedImage != null)
            {
                mFailedImage.recycle();
                mFailedImage = null;
            }
            // super.release() is inside the try, so an exception thrown while recycling skips it.
            // Exceptions are only logged when L.DEBUG is set.
            super.release();
        } catch (Exception ex)
        {
            if (L.DEBUG)
            {
                L.d("CWebRingAnimDisplay", "Exception in release CWebRingAnimDisplay");
            }
        }
    }
}
