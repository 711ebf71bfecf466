/*
 * Helpers for the list screen. The refresh circle and its label are kept below the visible bottom
 * of the app bar, both through an offset listener as the bar collapses and through a one-shot
 * layout listener for its first layout. Window insets become padding or a margin according to a
 * kind byte. The remaining helpers blend a surface colour with the theme's primary colour by
 * elevation, resolve theme attributes, and convert dp to pixels.
 */
package unnamed

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import com.galrario.fontpicker.R
import com.galrario.fontpicker.ui.screen.list.ListFragment
import com.google.android.material.appbar.AppBarLayout
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.roundToInt

/** Keeps the refresh circle and its label below the part of the app bar that shows. */
private fun placeBelowAppBar(fragment: ListFragment, appBarBottom: Int) {
    // The cast throws unless the fragment's binding is a FragmentListBinding.
    val binding = fragment.binding as FragmentListBinding
    // The circle rests 24dp below the visible app bar and the label 76dp below it; for example,
    // with a bar bottom of 120px at density 1, those are 144 and 196.
    binding.swipeRefresh.spinnerOffsetEnd = Dimens.dp(24) + appBarBottom
    binding.swipeRefresh.circleView.invalidate()
    binding.refreshLabel.translationY = (Dimens.dp(76) + appBarBottom).toFloat()
}

class AppBarOffsetListener(private val fragment: ListFragment) : AppBarLayout.OnOffsetChangedListener {
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // verticalOffset is 0 when the bar is fully shown and grows more negative as it collapses,
        // so height 200 with offset -80 leaves a visible bottom at 120; nothing is moved once the
        // fragment's binding is gone.
        if (fragment.binding != null) placeBelowAppBar(fragment, appBarLayout.height + verticalOffset)
    }
}

/** Kind 1: the app bar's first layout, after which the refresh circle is placed below it. */
class LayoutChangeListener(private val fragment: ListFragment, kind: Byte) : View.OnLayoutChangeListener {
    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Removes itself first, so the circle is placed only on the first layout that reaches this
        // listener.
        view.removeOnLayoutChangeListener(this)
        placeBelowAppBar(fragment, view.height)
    }
}

object InsetsHelper {
    @JvmStatic
    fun setInsetsListener(view: View, listener: InsetsListener) = view.setOnApplyWindowInsetsListener(listener)
}

/**
 * Edge-to-edge padding by kind: 20 the toolbar below the status bar, 23 the list above the navigation bar,
 * 21 the download button's margin above it, 22 the screen inside the side insets.
 */
class InsetsListener(private val kind: Byte) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        when (kind.toInt()) {
            // Only the top padding is replaced, by the status bar inset; the other three sides
            // keep their values.
            20 -> view.setPadding(view.paddingLeft, insets.systemWindowInsetTop, view.paddingRight, view.paddingBottom)
            23 -> view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, insets.systemWindowInsetBottom)
            21 -> {
                val params = view.layoutParams as ViewGroup.MarginLayoutParams
                // The first call stores the original bottom margin in a tag, and later calls add
                // the inset to that stored base; for example, a base of 16 plus an inset of 48
                // gives 64, and a later inset of 0 gives 16 again instead of piling up.
                val base = view.getTag(R.id.download_favourite_fonts) as Int? ?: params.bottomMargin
                view.setTag(R.id.download_favourite_fonts, base)
                params.bottomMargin = base + insets.systemWindowInsetBottom
                view.layoutParams = params
            }
            else -> view.setPadding(insets.systemWindowInsetLeft, view.paddingTop, insets.systemWindowInsetRight, view.paddingBottom)
        }
        // The insets are returned unconsumed, so child views receive them too.
        return insets
    }
}

/** A colour drawn over the status bar's area. */
class ViewProtection(color: Int) : ColorDrawable(color)

/** Tints a surface colour with the theme's primary colour, more the higher it is raised. */
class ElevationOverlayProvider(private val context: Context) {
    fun overlay(color: Int, elevation: Float): Int {
        val elevationDp = elevation / context.resources.displayMetrics.density
        // For example, 0dp gives 2 / 100 = 2% primary colour and 1dp gives (4.5 × ln 2 + 2) / 100
        // ≈ 5.1%; the share never exceeds 100%.
        val alpha = min(1f, (4.5f * ln(elevationDp + 1) + 2f) / 100f)
        // Without a colorPrimary in the theme, the tint falls back to the colour itself, and the
        // blend returns it unchanged.
        val tint = Themes.resolveColor(context, R.attr.colorPrimary, color)
        fun channel(shift: Int) =
            (((tint shr shift) and 0xff) * alpha + ((color shr shift) and 0xff) * (1 - alpha)).roundToInt() shl shift
        // The original alpha byte is kept; each of red, green and blue is mixed as tint × alpha +
        // colour × (1 - alpha) and rounded.
        return (color and -0x1000000) or channel(16) or channel(8) or channel(0)
    }
}

object Themes {
    @JvmStatic
    fun resolveColor(context: Context, attr: Int, fallback: Int): Int {
        val value = TypedValue()
        // Reads value.data as the result, with references resolved, and falls back when the
        // attribute is absent from the theme.
        return if (context.theme.resolveAttribute(attr, value, true)) value.data else fallback
    }
}

object Dimens {
    @JvmStatic
    fun dp(dp: Int) = (dp * Resources.getSystem().displayMetrics.density).roundToInt()
}
