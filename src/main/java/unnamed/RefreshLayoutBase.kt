/*
 * Wraps one content child with pull-to-refresh: it adds its own ProgressBar circle, and the
 * content child is the first other child. onInterceptTouchEvent records where a touch started and
 * claims the gesture once a downward move passes the touch slop and canStartPull agrees. After
 * that, onTouchEvent keeps pulled equal to the drag distance and requests layout. onLayout places
 * the circle so its bottom sits at pulled, capped at spinnerOffsetEnd. On release, setRefreshing
 * either parks the circle at spinnerOffsetEnd and calls the listener, or hides it again.
 */
package unnamed

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ProgressBar

/**
 * Pull to refresh around one child: a downward drag while the child is at its top pulls the circle down
 * towards [spinnerOffsetEnd]; released past the trigger distance, it spins and tells the refresh listener.
 */
open class RefreshLayoutBase(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    fun interface OnChildScrollUpCallback {
        fun canChildScrollUp(parent: RefreshLayoutBase, child: View?): Boolean
    }

    fun interface OnRefreshListener {
        fun onRefresh()
    }

    @JvmField
    var spinnerOffsetEnd = Dimens.dp(64)

    @JvmField
    val circleView = ProgressBar(context).apply {
        // Indeterminate, so it spins without any progress value and only needs to be shown or
        // hidden.
        isIndeterminate = true
        visibility = GONE
    }

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var scrollUpCallback: OnChildScrollUpCallback? = null
    private var refreshListener: OnRefreshListener? = null
    /**
     * Drag distance in pixels that a release must exceed to start a refresh.
     */
    private var triggerDistance = Dimens.dp(64)
    /**
     * Set on ACTION_DOWN in onInterceptTouchEvent; onTouchEvent measures every later event from
     * it.
     */
    private var downY = 0f
    /**
     * Pixels the circle is pulled down; it decides where onLayout puts the circle.
     */
    private var pulled = 0f
    private var refreshing = false

    init {
        addView(circleView)
    }

    /**
     * Found afresh on each access by scanning the children; it is null when the circle is the only
     * child.
     */
    private val target get() = (0 until childCount).map { getChildAt(it) }.firstOrNull { it !== circleView }

    fun setOnChildScrollUpCallback(callback: OnChildScrollUpCallback) {
        scrollUpCallback = callback
    }

    fun setOnRefreshListener(listener: OnRefreshListener) {
        refreshListener = listener
    }

    fun setDistanceToTriggerSync(distance: Int) {
        triggerDistance = distance
    }

    fun setColorSchemeColors(vararg colors: Int) {
        // Only colors[0] is used, so at least one colour must be passed.
        circleView.indeterminateTintList = ColorStateList.valueOf(colors[0])
    }

    fun setProgressBackgroundColorSchemeColor(color: Int) {
        circleView.background = ShapeDrawable(OvalShape()).apply { paint.color = color }
    }

    fun isRefreshing() = refreshing

    fun setRefreshing(refreshing: Boolean) {
        this.refreshing = refreshing
        // While refreshing, the circle stays at its resting offset; otherwise pulled resets to 0,
        // which lays it out just above the top edge.
        pulled = if (refreshing) spinnerOffsetEnd.toFloat() else 0f
        circleView.visibility = if (refreshing) VISIBLE else GONE
        requestLayout()
    }

    /** Whether a pull may start now; the child's own scroll is asked first. */
    protected open fun canStartPull(): Boolean =
        !refreshing && !(scrollUpCallback?.canChildScrollUp(this, target) ?: target?.canScrollVertically(-1) ?: false)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), getDefaultSize(suggestedMinimumHeight, heightMeasureSpec))
        // The content child fills exactly the area inside the padding.
        target?.measure(
            MeasureSpec.makeMeasureSpec(measuredWidth - paddingLeft - paddingRight, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(measuredHeight - paddingTop - paddingBottom, MeasureSpec.EXACTLY)
        )
        // The circle is always 40dp square, whatever the layout gives.
        val size = MeasureSpec.makeMeasureSpec(Dimens.dp(40), MeasureSpec.EXACTLY)
        circleView.measure(size, size)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        target?.layout(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
        // The circle's bottom edge sits at the pull, capped at spinnerOffsetEnd; at density 1, a
        // pull of 30 gives top -10, so the circle is still partly hidden above the view.
        val circleTop = minOf(pulled.toInt(), spinnerOffsetEnd) - circleView.measuredHeight
        val circleLeft = (width - circleView.measuredWidth) / 2
        circleView.layout(circleLeft, circleTop, circleLeft + circleView.measuredWidth, circleTop + circleView.measuredHeight)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) downY = event.y
        // Only a downward move beyond the slop is claimed; upward drags and taps stay with the
        // child.
        return event.actionMasked == MotionEvent.ACTION_MOVE && event.y - downY > touchSlop && canStartPull()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Updated for every event including ACTION_UP, so the release position decides whether a
        // refresh starts.
        pulled = event.y - downY
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                circleView.visibility = VISIBLE
                requestLayout()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // ACTION_CANCEL never triggers; for example, with a trigger distance of 64, a
                // release at 70 starts a refresh and a release at 60 hides the circle.
                val triggered = event.actionMasked == MotionEvent.ACTION_UP && pulled > triggerDistance
                setRefreshing(triggered)
                if (triggered) refreshListener?.onRefresh()
            }
        }
        // Consumes every event, so once a pull is claimed the child sees no more of the gesture.
        return true
    }
}
