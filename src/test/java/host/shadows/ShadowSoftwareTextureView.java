// Stands for Android's hardware-composited TextureView, which Robolectric lacks: frames drawn through lockCanvas are shown by draw.
package host.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * As on a device, the surface becomes available once the view is laid out in a window (or drawn) and is
 * destroyed when the view leaves its window. lockCanvas hands out a canvas over a bitmap at most
 * once a frame (16 ms); unlockCanvasAndPost makes that bitmap the frame the view draws.
 */
@Implements(TextureView.class)
public class ShadowSoftwareTextureView extends ShadowView {
  @RealObject private TextureView realTextureView;
  private SurfaceTexture surface;
  private Bitmap back;
  private volatile Bitmap front;
  private volatile int framesPosted;
  private volatile Canvas lastFrame;

  /** The number of frames posted so far. */
  public int getFramesPosted() {
    return framesPosted;
  }

  /** The canvas of the last frame posted (under legacy graphics its shadow lists what was drawn). */
  public Canvas getLastFrame() {
    return lastFrame;
  }

  private void makeAvailable() {
    int width = realTextureView.getWidth();
    int height = realTextureView.getHeight();
    if (surface == null && width > 0 && height > 0) {
      surface = new SurfaceTexture(false);
      TextureView.SurfaceTextureListener listener = realTextureView.getSurfaceTextureListener();
      if (listener != null) listener.onSurfaceTextureAvailable(surface, width, height);
    }
  }

  /** A device draws the first frame right after layout; Robolectric draws only when asked. */
  @Implementation
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    if (realTextureView.isAttachedToWindow()) makeAvailable();
  }

  @Implementation
  protected void draw(Canvas canvas) {
    makeAvailable();
    Bitmap frame = front;
    if (frame != null) canvas.drawBitmap(frame, 0f, 0f, null);
  }

  @Implementation
  protected boolean isAvailable() {
    return surface != null;
  }

  @Implementation
  protected Canvas lockCanvas(Rect dirty) {
    int width = realTextureView.getWidth();
    int height = realTextureView.getHeight();
    if (surface == null || width <= 0 || height <= 0) return null;
    try {
      Thread.sleep(16);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    synchronized (this) {
      if (back == null || back.getWidth() != width || back.getHeight() != height) {
        back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      }
      return new Canvas(back);
    }
  }

  @Implementation
  protected synchronized void unlockCanvasAndPost(Canvas canvas) {
    front = back.copy(Bitmap.Config.ARGB_8888, false);
    lastFrame = canvas;
    framesPosted++;
  }

  @Implementation
  protected void onDetachedFromWindowInternal() {
    SurfaceTexture destroyed = surface;
    surface = null;
    TextureView.SurfaceTextureListener listener = realTextureView.getSurfaceTextureListener();
    if (destroyed != null && listener != null) listener.onSurfaceTextureDestroyed(destroyed);
    reflector(TextureViewReflector.class, realTextureView).onDetachedFromWindowInternal();
  }

  @ForType(TextureView.class)
  interface TextureViewReflector {
    @Direct
    void onDetachedFromWindowInternal();
  }
}
