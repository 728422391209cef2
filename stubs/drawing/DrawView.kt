// Stand-in for the third-party drawing canvas widget that the sketch screen
// (about/FragmentSketchImage, binding.content.drawView) uses, which no package registry serves.
// A small working replacement written from the app's calls to it: touch drawing with the
// current colour, opacity and width, undo/redo/clear, background colour and a bitmap export.
package drawing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt

class DrawView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paths = mutableListOf<Pair<Path, Paint>>()
    private val redoPaths = mutableListOf<Pair<Path, Paint>>()
    private var currentPath: Path? = null
    private var currentPaint: Paint? = null
    private var lastX = 0f
    private var lastY = 0f

    private var canvasColor = Color.WHITE
    private var strokeColor = Color.BLACK
    private var strokeAlpha = 255
    private var strokeWidth = 8f

    /** Property form of [getBitmap], for callers that write `drawView.bitmap`. */
    val bitmap: Bitmap
        @JvmName("bitmapProperty") get() = getBitmap()

    /** Stroke colour; the opacity set by [setAlpha] is applied on top of it. */
    fun setColor(color: Int) {
        strokeColor = color
    }

    /** Stroke opacity as a percentage 0..100, mapped to paint alpha 0..255 (40 -> 102). */
    fun setAlpha(alpha: Int) {
        strokeAlpha = (alpha.coerceIn(0, 100) * 255 / 100f).roundToInt()
    }

    fun setStrokeWidth(width: Float) {
        strokeWidth = width
    }

    /** The canvas background colour, painted under the strokes in [onDraw] and [getBitmap]. */
    override fun setBackgroundColor(color: Int) {
        // This only stores the colour and redraws, and super is not called. Android's
        // View.setBackgroundColor would instead set a ColorDrawable of that colour as the view's
        // background.
        canvasColor = color
        invalidate()
    }

    fun undo() {
        if (paths.isNotEmpty()) redoPaths.add(paths.removeAt(paths.size - 1))
        invalidate()
    }

    fun redo() {
        if (redoPaths.isNotEmpty()) paths.add(redoPaths.removeAt(redoPaths.size - 1))
        invalidate()
    }

    fun clearCanvas() {
        paths.clear()
        redoPaths.clear()
        currentPath = null
        currentPaint = null
        invalidate()
    }

    /** The background and all strokes, rendered at the view's size (1 px where it has none). */
    fun getBitmap(): Bitmap {
        val bmp = Bitmap.createBitmap(
            if (width > 0) width else 1,
            if (height > 0) height else 1,
            Bitmap.Config.ARGB_8888
        )
        render(Canvas(bmp))
        return bmp
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        render(canvas)
    }

    private fun render(canvas: Canvas) {
        canvas.drawColor(canvasColor)
        for ((path, paint) in paths) canvas.drawPath(path, paint)
        val path = currentPath
        val paint = currentPaint
        if (path != null && paint != null) canvas.drawPath(path, paint)
    }

    private fun newPaint() = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = strokeColor
        alpha = strokeAlpha
        strokeWidth = this@DrawView.strokeWidth
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                currentPath = Path().apply { moveTo(x, y) }
                currentPaint = newPaint()
                redoPaths.clear()
            }
            MotionEvent.ACTION_MOVE -> currentPath?.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2)
            MotionEvent.ACTION_UP -> {
                val path = currentPath
                val paint = currentPaint
                if (path != null && paint != null) {
                    path.lineTo(x, y)
                    paths.add(path to paint)
                }
                currentPath = null
                currentPaint = null
            }
            MotionEvent.ACTION_CANCEL -> {
                currentPath = null
                currentPaint = null
            }
        }
        lastX = x
        lastY = y
        invalidate()
        return true
    }
}
