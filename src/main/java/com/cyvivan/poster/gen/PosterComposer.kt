/*
 * Renders a finished poster by copying a background bitmap and painting layers over it with
 * Android Canvas. The layers are a darkening gradient on the lower half, a white brand bar with
 * logo, name and tagline above an accent band, and an upper block of campaign icon, headline and
 * date. That upper block is drawn on its own transparent bitmap, then cropped and fitted under the
 * brand bar. Last comes a call-to-action pill, doctor card and slogan stacked upward from a
 * contacts bar. Each compose call picks a random theme and accent, and random title and slogan
 * faces from font pools. Every size derives from base, the shorter side, so the layout scales with
 * the poster.
 */
package com.cyvivan.poster.gen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import com.cyvivan.poster.data.Doctor
import com.cyvivan.poster.data.HospitalConfig
import java.io.File
import java.util.Locale
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Canvas-based poster composition with android.graphics.
 * Layering: background art → readability gradients → top brand bar →
 * campaign icon + title + date (font and theme picked per render) → CTA pill, doctor card, slogan → contacts bar.
 */
class PosterComposer(private val context: Context, private val logoFile: File? = null) {
    /**
     * Per-render content. A blank headline, date, slogan or call-to-action, or a null doctor,
     * makes compose skip that element. The campaign only feeds iconFor.
     */
    data class Overlay(
        val headline: String = "",
        val slogan: String = "",
        val dateText: String = "",
        val doctor: Doctor? = null,
        val campaign: String? = null,
        val cta: String = "",
    )

    /**
     * title and slogan are style keys matched by the when blocks in renderTitle and renderSlogan,
     * and an unmatched key falls to their else branch. titlePool and sloganPool are keys into
     * pools. case "upper" uppercases the headline and any other value leaves it unchanged. accents
     * are names looked up in accentHex.
     */
    private data class Theme(
        val title: String,
        val titlePool: String,
        val case: String,
        val slogan: String,
        val sloganPool: String,
        val accents: List<String>,
    )

    /**
     * Font file names under the assets fonts folder, grouped by style. pickPoolFace falls back to
     * sans_bold for an unknown pool name, and one file may sit in several pools.
     */
    private val pools = mapOf(
        "display" to listOf("FredokaOne-Regular.ttf", "Lato-Black.ttf", "SourceSansPro-Black.ttf", "HerosCn-Bold.otf", "NimbusSansNarrow-Bold.otf"),
        "geometric" to listOf("Poppins-Bold.ttf", "Adventor-Bold.otf", "URWGothic-Demi.otf", "SourceSansPro-Bold.ttf"),
        "sans_bold" to listOf("Lato-Bold.ttf", "SourceSansPro-Bold.ttf", "Heros-Bold.otf", "Poppins-Bold.ttf", "DejaVuSans-Bold.ttf"),
        "serif" to listOf("Bonum-Bold.otf", "Termes-Bold.otf", "Pagella-Bold.otf", "Schola-Bold.otf"),
        "condensed" to listOf("HerosCn-Bold.otf", "NimbusSansNarrow-Bold.otf", "DejaVuSansCondensed-Bold.ttf"),
        "script" to listOf("FredokaOne-Regular.ttf", "AmaticSC-Bold.ttf"),
        "slogan" to listOf("Poppins-BoldItalic.ttf", "SourceSansPro-BoldItalic.ttf"),
        "slogan_hand" to listOf("AmaticSC-Bold.ttf"),
    )
    /**
     * Multipliers for faces whose glyphs run smaller or larger at the same text size. The first
     * key contained in the file name wins, so AmaticSC-Bold.ttf at size 40 becomes 70, while
     * Heros-Bold.otf matches nothing and stays at 1.
     */
    private val sizeFactors = mapOf("AmaticSC" to 1.75f, "FredokaOne" to 0.94f, "NimbusSansNarrow" to 1.07f, "HerosCn" to 1.05f, "DejaVuSansCondensed" to 1.05f)
    /**
     * Typefaces by file name for this composer instance. A failed load stores null, and getOrPut
     * treats a null value as absent, so that file is tried again on the next request.
     */
    private val tfCache = mutableMapOf<String, Typeface?>()
    /**
     * Nine themes, one picked uniformly per compose call. The "underline" title style has no
     * branch of its own in renderTitle and is drawn by its else branch.
     */
    private val themes = listOf(
        Theme("band", "geometric", "upper", "underline", "slogan", listOf("red", "navy", "teal")),
        Theme("outline", "display", "upper", "pill", "slogan", listOf("red", "royal", "emerald", "orange")),
        Theme("left_bar", "serif", "title", "outline", "slogan", listOf("navy", "plum", "slate")),
        Theme("underline", "geometric", "title", "pill", "slogan", listOf("teal", "red", "royal")),
        Theme("pill", "condensed", "upper", "ribbon", "slogan", listOf("red", "emerald", "navy")),
        Theme("glow", "display", "upper", "ribbon", "slogan", listOf("royal", "teal", "plum")),
        Theme("outline", "serif", "title", "underline", "slogan", listOf("red", "navy")),
        Theme("band", "serif", "title", "pill", "slogan", listOf("navy", "red", "teal")),
        Theme("pill", "script", "title", "underline", "slogan_hand", listOf("orange", "teal", "emerald", "royal")),
    )
    /**
     * compose applies !! to the lookup, so every accent name listed in themes must be a key here.
     * All eight names used above are present.
     */
    private val accentHex = mapOf("red" to "#BE2527", "navy" to "#0A2540", "teal" to "#0E7C7B", "emerald" to "#1F7A4D", "royal" to "#1E5BB8", "plum" to "#6A2C70", "slate" to "#2F3E55", "orange" to "#C0531B")
    private val white = Color.WHITE

    // ---- fonts & pools ----
    private fun assetFont(name: String): Typeface? = tfCache.getOrPut(name) {
        // createFromAsset throws when the file is absent or unreadable, and runCatching turns that
        // into a null typeface.
        runCatching { Typeface.createFromAsset(context.assets, "fonts/$name") }.getOrNull()
    }
    /**
     * A null face name, meaning no pool font loaded, gets factor 1.
     */
    private fun sizeFactor(name: String?): Float = sizeFactors.entries.firstOrNull { name != null && name.contains(it.key) }?.value ?: 1f

    /**
     * Shuffling gives a random order, and the first file that actually loads from assets is
     * returned. The result is null only when no file in the pool loads.
     */
    private fun pickPoolFace(pool: String): String? = (pools[pool] ?: pools["sans_bold"]!!).shuffled().firstNotNullOfOrNull { if (assetFont(it) != null) it else null }

    private fun paintFor(face: String?, size: Float): Paint {
        // With no loadable face the paint falls back to the platform bold sans-serif.
        val tf = face?.let(::assetFont) ?: Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        // The scaled size is floored at 8 px. For example size 50 with an AmaticSC face gives
        // 87.5.
        return Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = tf; textSize = max(8f, size * sizeFactor(face)) }
    }

    /**
     * Fixed brand faces for name, tagline, date, call-to-action, doctor card and contacts. Unlike
     * paintFor it applies no size factor.
     */
    private fun brandPaint(size: Float): Paint {
        val tf = assetFont("Poppins-Bold.ttf") ?: assetFont("SourceSansPro-Bold.ttf")
            ?: Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        return Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = tf; textSize = size }
    }

    // ---- main ----
    fun compose(background: Bitmap, config: HospitalConfig, o: Overlay): Bitmap {
        // A mutable ARGB_8888 copy receives all drawing, so the caller's background bitmap is
        // never painted on.
        val img = background.copy(Bitmap.Config.ARGB_8888, true)
        val gd = Canvas(img)
        val w = img.width; val h = img.height
        // For a 1080×1350 poster base is 1080, giving sidePad 32.4 and topH 148.5.
        val base = min(w, h).toFloat()
        // Colour for text on dark areas: date, doctor card and contacts. An unparsable config
        // value falls back to the given hex.
        val whiteLight = parseHex(config.textOnDark, "#FFFFFF")
        val theme = themes.random()
        // The accent name comes from the chosen theme's own list, so accent and title style vary
        // independently between renders.
        val accent = parseHex(accentHex[theme.accents.random()]!!, "#BE2527")

        // lower-half readability shelf
        gradBand(gd, 0f, h * 0.5f, w.toFloat(), h * 0.5f, rgb(6, 10, 18), 0, 180)

        // top brand bar: white brand block (logo + name) over a thin accent band
        val topH = h * 0.11f; val bandH = max(3f, base * 0.008f); val sidePad = base * 0.03f
        // Total height of the white block plus the accent band; the dark falloff starts here.
        val brandH = topH + bandH
        // Top-edge darkening over the upper 16%, fading from alpha 70 to transparent. Most of it
        // is then covered by the near-opaque white panel.
        gradBand(gd, 0f, 0f, w.toFloat(), h * 0.16f, rgb(6, 10, 18), 70, 0)
        panel(gd, 0f, 0f, w.toFloat(), topH, argb(232, 255, 255, 255))
        // Accent band directly under the white block, at least 3 px thick.
        panel(gd, 0f, topH, w.toFloat(), bandH, accent.withA(255))
        // soft dark falloff directly under the accent band
        gradBand(gd, 0f, brandH, w.toFloat(), sidePad, rgb(0, 0, 0), 70, 0)
        // The logo box is 78% of the bar height with 11% padding above, and 0.11 + 0.78 + 0.11
        // fills topH exactly.
        val logoS = topH * 0.78f; val lpad = topH * 0.11f
        // pasteLogo reports whether a logo was drawn, which decides where the name starts.
        val hasLogo = pasteLogo(gd, lpad, lpad, logoS, logoS)
        val nameS = base * 0.040f; val tagS = base * 0.024f
        // Without a logo the name starts at the padding; with one it starts past the logo and a
        // second padding.
        val bx = lpad + if (hasLogo) logoS + lpad else 0f
        val brandDark = parseHex(config.textOnLight, "#0A2540")
        val f = brandPaint(nameS)
        // Name and tagline are centred as one block, with text size standing in for line height.
        // At base 1080 and topH 148.5, tot is 43.2 + 6.48 + 25.92 = 75.6, so by = 36.45.
        if (config.tagline.isNotBlank()) {
            val gap = base * 0.006f
            val tot = nameS + gap + tagS
            val by = (topH - tot) / 2f
            drawText(gd, config.hospitalName, bx, by, f, brandDark)
            drawText(gd, config.tagline, bx, by + nameS + gap, brandPaint(tagS), accent)
        } else {
            val by = (topH - nameS) / 2f
            // A lone name is centred by size and then raised by 15% of that size.
            drawText(gd, config.hospitalName, bx, by - nameS * 0.15f, f, brandDark)
        }

        // ---- top text block ----
        val overlay = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The upper block goes on a transparent full-size bitmap so its drawn extent can be
        // measured and scaled by compositeUpper.
        val og = Canvas(overlay)
        // The icon disc radius is 7.2% of base.
        val iconR = base * 0.072f
        // The vertical space reserved for the icon. The title always starts below it, even when
        // iconFor returns null.
        val headTop = (iconR * 2 + base * 0.02f)
        val motifKind = iconFor(o.campaign, o.headline)
        if (motifKind != null) {
            // The disc is horizontally centred with its top edge at sidePad.
            val cx = w / 2f; val cy = sidePad + iconR
            // Accent disc first, then a white ring on the same oval, so the ring sits over the
            // disc edge.
            og.drawOval(RectF(cx - iconR, cy - iconR, cx + iconR, cy + iconR), fill(accent.withA(255)))
            og.drawOval(RectF(cx - iconR, cy - iconR, cx + iconR, cy + iconR),
                stroke(argb(235, 255, 255, 255), max(2f, base * 0.004f)))
            // The glyph radius is 55% of the disc radius, keeping the shapes inside the ring.
            drawGlyph(motifKind, og, cx, cy, iconR * 0.55f, white)
        }
        // renderTitle returns the next free y below the headline, which anchors the date.
        val endY = renderTitle(og, o.headline.trim(), w, h, base, theme, accent, sidePad + headTop)
        if (o.dateText.isNotBlank()) {
            val df = brandPaint(base * 0.035f)
            val dw = df.measureText(o.dateText)
            // The date is centred and shadowed, in the same colour used on dark areas.
            drawText(og, o.dateText, (w - dw) / 2f, endY + base * 0.012f, df, whiteLight, shadow = true, off = base * 0.003f)
        }
        // Copies the cropped upper block onto the poster; overlay is freed right after.
        compositeUpper(gd, overlay, w, h, base, topH, sidePad)
        overlay.recycle()

        // ---- call-to-action pill, doctor card and slogan stacked above the contacts bar ----
        val fSm = brandPaint(sidePad); val fsMd = brandPaint(base * 0.022f)
        // Index 0 holds the phone number. Index 1 holds address and website, with blanks dropped
        // before joining. If only the website is set, it appears alone without a separator.
        val bloc = listOf(config.phone, listOf(config.address, config.website).filter { it.isNotBlank() }.joinToString("  |  "))
        val hasPhone = bloc[0].isNotBlank()
        // The phone row height is the ink height of the number itself. It is 0 without a phone.
        val phH = if (hasPhone) boundsH(bloc[0], fSm) else 0f
        // Measuring "Ag" gives a height covering ascender and descender, used for every address
        // line.
        val lineH = boundsH("Ag", fsMd)
        // Address text wraps to 80% of the width. With nothing to show it produces no rows.
        val wrapped = if (bloc[1].isNotBlank()) wrap(bloc[1], fsMd, (w * 0.80f).toInt()) else emptyList()
        // n wrapped lines take n heights plus n − 1 gaps of 0.6% base.
        val addrTx = wrapped.size * lineH + max(0, wrapped.size - 1) * (base * 0.006f)
        val rowPad = base * 0.013f
        // One padding above, then the phone row followed by another padding when a phone exists.
        val phoneRows = if (hasPhone) rowPad + (phH + rowPad) else rowPad
        // The bar is never shorter than 8.5% of the poster. At h 1350, base 1080, phH 25 and one
        // 22 px address line, content is 14.04 + 39.04 + 22 + 14.04 = 89.12, so the 114.75 minimum
        // wins.
        val barH = max(h * 0.085f, if (wrapped.isNotEmpty()) phoneRows + (addrTx + rowPad) else phoneRows)
        val barY = h - barH
        // The bar colour is the accent darkened 12% toward black.
        val barCol = mix(accent, Color.BLACK, 0.12f)
        val sep = base * 0.014f
        val ctaTx = o.cta.trim()
        // ctaPillHeight reproduces drawCtaPill's height so the stack can be laid out before
        // drawing.
        val ctaH = if (ctaTx.isNotEmpty()) ctaPillHeight(ctaTx, base) else 0f
        // stack rising off the contacts bar: call-to-action pill → doctor card → slogan
        val ctaGap = h * 0.025f
        // The pill bottom sits ctaGap above the bar top.
        val ctaY: Float? = if (ctaTx.isNotEmpty()) barY - ctaGap - ctaH else null
        // This is the doctor card's bottom edge: sidePad above the pill, or 3% of h above the bar
        // when there is no pill.
        val docYAnchor = when {
            ctaTx.isNotEmpty() -> ctaY!! - sidePad
            else -> barY - h * 0.03f
        }
        // The card's top y, or null when no card was drawn.
        val docY = drawDoctorCard(gd, o.doctor, w, base, docYAnchor, accent, whiteLight)

        // The pill is drawn after the card at the position reserved before the card was placed.
        if (ctaY != null) drawCtaPill(gd, ctaTx, w, base, accent, ctaY)
        if (o.slogan.isNotBlank()) {
            // The slogan is rendered at the top of its own transparent bitmap, then cropped to its
            // ink and repositioned.
            val sloOv = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val sg = Canvas(sloOv)
            renderSlogan(sg, o.slogan.trim(), w, base, theme, accent, 0f)
            alphaBBox(sloOv)?.let { b ->
                val crop = Bitmap.createBitmap(sloOv, b.x0, b.y0, b.x1 - b.x0, b.y1 - b.y0)
                val bh = b.y1 - b.y0
                // It sits above the doctor card, else above the pill, else above the bar, and never
                // climbs above the lower half of the poster.
                val sloTop = max(h * 0.5f, (docY ?: ctaY ?: barY) - base * 0.026f - bh)
                // Centred horizontally by the crop width. The crop is recycled as soon as it has
                // been drawn.
                gd.drawBitmap(crop, (w - (b.x1 - b.x0)) / 2f, sloTop, null); crop.recycle()
            }
            // Freed whether or not anything was drawn on it.
            sloOv.recycle()
        }

        // ---- contacts bar at the very bottom ----
        panel(gd, 0f, barY, w.toFloat(), barH, barCol.withA(200))
        // A thin top edge for the bar, in the accent lightened 40% toward white, at least 2 px.
        panel(gd, 0f, barY, w.toFloat(), max(2f, base * 0.006f), mix(accent, Color.WHITE, 0.4f).withA(255))
        // A running top-y cursor for the rows inside the bar.
        var by = barY + rowPad
        if (hasPhone) {
            val pw = fSm.measureText(bloc[0])
            // Icon, separator and number are centred together as one group.
            val iconS = phH * 0.92f; val start = (w - (iconS + sep + pw)) / 2f
            // The icon is vertically centred within the phone row's ink height.
            iconPhone(gd, start, by + (phH - iconS) / 2f, iconS, whiteLight)
            drawText(gd, bloc[0], start + iconS + sep, by, fSm, whiteLight)
            by += phH + base * 0.013f
        }
        // Only the first address line carries the pin icon; later lines are centred alone.
        wrapped.forEachIndexed { i, ln ->
            val lw = fsMd.measureText(ln)
            if (i == 0) {
                val iconS = lineH * 1.05f
                val start = (w - (iconS + sep + lw)) / 2f
                // iconPin takes a centre x. The pin hole is filled with the opaque bar colour so
                // it reads as a cut-out.
                iconPin(gd, start + iconS / 2f, by, iconS, whiteLight, barCol.withA(255))
                drawText(gd, ln, start + iconS + sep, by, fsMd, whiteLight)
            } else drawText(gd, ln, (w - lw) / 2f, by, fsMd, whiteLight)
            by += lineH + base * 0.006f
        }
        // A new bitmap, separate from the background passed in.
        return img
    }

    /**
     * Must stay in step with drawCtaPill: same 4% base paint and the same 1.8% base vertical
     * padding on each side.
     */
    private fun ctaPillHeight(cta: String, base: Float): Float {
        if (cta.isBlank()) return 0f
        val f = brandPaint(base * 0.040f)
        val ih = boundsH(cta, f)
        return ih + base * 0.018f * 2
    }

    // Accent pill with a phone glyph and the call-to-action text, centred horizontally at y.
    private fun drawCtaPill(c: Canvas, cta: String, w: Int, base: Float, accent: Int, y: Float) {
        // A blank call-to-action draws nothing; compose also checks emptiness before calling.
        if (cta.isBlank()) return
        val f = brandPaint(base * 0.040f)
        // The width comes from advance, the height from the ink bounds of this exact text.
        val tw = f.measureText(cta); val th = boundsH(cta, f)
        val icon = th * 0.95f; val gap = base * 0.012f
        val padX = base * 0.034f; val padY = base * 0.018f
        // The pill holds the phone icon, gap and text, with horizontal padding at both ends. Its
        // radius is half its height, so the ends are fully round.
        val pillW = icon + gap + tw + padX * 2; val pillH = th + padY * 2
        val pillX = (w - pillW) / 2f
        // The shadow is the same pill offset down-right by 0.5% base in translucent black.
        rounded(c, pillX + base * 0.005f, y + base * 0.005f, pillW, pillH, pillH / 2f, argb(90, 0, 0, 0))
        // The accent fill is drawn at alpha 190, so some background shows through.
        rounded(c, pillX, y, pillW, pillH, pillH / 2f, accent.withA(190))
        val ix = pillX + padX
        iconPhone(c, ix, y + (pillH - icon) / 2f, icon, white)
        // The text's top is at y plus padY, after the icon and gap.
        drawText(c, cta, ix + icon + gap, y + padY, f, white, shadow = true, off = base * 0.004f)
    }

    // ---- title ----
    private fun renderTitle(
        gd: Canvas, headline: String, w: Int, h: Int, base: Float,
        theme: Theme, accent: Int, headTop: Float,
    ): Float {
        // A blank headline draws nothing and hands headTop back, so the date sits where the title
        // would start.
        if (headline.isBlank()) return headTop
        val wpx = w.toFloat()
        // Plate styles use a slightly smaller size because the plates add padding around the text.
        val size = base * if (theme.title == "band" || theme.title == "pill") 0.082f else 0.090f
        val f = paintFor(pickPoolFace(theme.titlePool), size)
        // Locale.ROOT keeps uppercasing independent of the device locale.
        val text = if (theme.case == "upper") headline.uppercase(Locale.ROOT) else headline
        // Styles with plates or outlines wrap to 80% of the width; the rest use 88%.
        val maxW = (wpx * (if (theme.title == "outline" || theme.title == "band" || theme.title == "pill") 0.80f else 0.88f)).toInt()
        val lines = wrap(text, f, maxW)
        // Line advance is ascent plus descent, plus 2%.
        val lineH = lineH(f) * 1.02f
        val gap = base * 0.012f; val padX = base * 0.034f; val padY = base * 0.016f; val padBox = base * 0.020f
        // The widest wrapped line sizes the band plate and the underline rule; it is 0 when no
        // line exists.
        val widest = lines.maxOfOrNull { f.measureText(it) } ?: 0f
        var y = headTop
        // Each branch draws from y and advances it past what it drew, including trailing space, so
        // the return value is the next free y.
        when (theme.title) {
            "outline" -> {
                // A soft dark scrim starts padBox above the first line and spans the lines plus 8%
                // base.
                scrim(gd, 0f, y - padBox, wpx, (lines.size * lineH + base * 0.080f), 120)
                val sw = max(2f, size * 0.05f)
                lines.forEach { ln ->
                    val lw = f.measureText(ln)
                    // drawText strokes before filling, so the fill covers the stroke's inner half
                    // and the accent shows only as an outline.
                    drawText(gd, ln, (wpx - lw) / 2f, y, f, white, shadow = true, off = base * 0.006f, strokeW = sw, strokeColor = accent.withA(255))
                    y += lineH
                }
                y += gap * 2
            }
            "band" -> {
                // One accent plate holds all lines, padded by padY above and below.
                val plateH = lines.size * lineH + 2 * padY
                // The plate fits the widest line plus padding but is capped at 94% of the width.
                val plateW = min(wpx * 0.94f, widest + padX * 2)
                val px = (wpx - plateW) / 2f
                // The shadow plate is offset by 0.6% base before the accent plate is drawn over
                // it.
                rounded(gd, px + base * 0.006f, y + base * 0.006f, plateW, plateH, padBox, argb(70, 0, 0, 0))
                rounded(gd, px, y, plateW, plateH, padBox, accent.withA(240))
                var ty = y + padY
                lines.forEach { ln ->
                    drawText(gd, ln, (wpx - f.measureText(ln)) / 2f, ty, f, white); ty += lineH
                }
                y += plateH + gap * 2
            }
            "glow" -> {
                // A copy of the title paint in opaque accent with a normal blur gives the glow
                // layer.
                val gp = Paint(f).apply { style = Paint.Style.FILL; color = accent.withA(255); maskFilter = BlurMaskFilter(base * 0.018f, BlurMaskFilter.Blur.NORMAL) }
                // Drawing the blurred text twice stacks its alpha for a stronger halo.
                repeat(2) {
                    var gy = y
                    lines.forEach { ln ->
                        gd.drawText(ln, (wpx - f.measureText(ln)) / 2f, gy - f.fontMetrics.ascent, gp); gy += lineH
                    }
                }
                lines.forEach { ln ->
                    val lw = f.measureText(ln)
                    // White text drawn over the glow without a shadow, with only a thin
                    // translucent dark edge.
                    drawText(gd, ln, (wpx - lw) / 2f, y, f, white, shadow = false, strokeW = max(1f, size * 0.02f), strokeColor = argb(120, 0, 0, 0))
                    y += lineH
                }
                y += gap * 2
            }
            // one rounded plate per line
            "pill" -> {
                // Each line gets its own plate sized to that line, so plates differ in width.
                lines.forEach { ln ->
                    val lw = f.measureText(ln)
                    val plw = lw + 2 * padX; val plh = lineH + 2 * padY
                    val pl = (wpx - plw) / 2f
                    rounded(gd, pl + base * 0.005f, y + base * 0.005f, plw, plh, padBox, argb(70, 0, 0, 0))
                    rounded(gd, pl, y, plw, plh, padBox, accent.withA(240))
                    drawText(gd, ln, pl + padX, y + padY, f, white)
                    // Plates are spaced by their own height plus gap, and one more gap follows the
                    // last.
                    y += plh + gap
                }
                y += gap
            }
            "left_bar" -> {
                // The scrim is the same as the outline style's, slightly lighter at peak alpha
                // 110.
                scrim(gd, 0f, y - padBox, wpx, (lines.size * lineH + base * 0.080f), 110)
                val barX = wpx * 0.07f; val barW = base * 0.018f
                // The vertical bar sits at 7% of the width and spans all lines, inset by 8% of a
                // line at each end.
                rounded(gd, barX, y + lineH * 0.08f, barW, lines.size * lineH - lineH * 0.16f, barW / 2f, accent.withA(255))
                // Text is left-aligned just right of the bar, not centred.
                val tx = barX + barW + base * 0.028f
                lines.forEach { ln ->
                    drawText(gd, ln, tx, y, f, white, shadow = true, off = base * 0.005f); y += lineH
                }
                y += gap * 2
            }
            // underline — default
            else -> {
                // The scrim is made 9% base taller to leave room for the rule below the text.
                scrim(gd, 0f, y - padBox, wpx, (lines.size * lineH + base * 0.090f), 110)
                lines.forEach { ln ->
                    drawText(gd, ln, (wpx - f.measureText(ln)) / 2f, y, f, white, shadow = true, off = base * 0.005f); y += lineH
                }
                // The rule is as wide as the widest line, capped at half the width.
                val ruleW = min(widest, wpx * 0.50f)
                y += base * 0.006f
                // The rule thickness equals gap, 1.2% base, with a 0.6% base corner radius.
                rounded(gd, (wpx - ruleW) / 2f, y, ruleW, gap, base * 0.006f, accent.withA(255))
                y += base * 0.050f
            }
        }
        return y
    }

    // pill / ribbon / outline slogan renderings, underline as the default
    private fun renderSlogan(
        gd: Canvas, slogan: String, w: Int, base: Float, theme: Theme, accent: Int, sloTop: Float,
    ): Float {
        // A blank slogan returns its top unchanged.
        if (slogan.isBlank()) return sloTop
        val wpx = w.toFloat()
        val maxW = (wpx * 0.80f).toInt()
        // The face is picked once so that shrinking keeps the same font.
        val face = pickPoolFace(theme.sloganPool)
        var size = base * 0.044f
        var f = paintFor(face, size)
        var lines = wrap(slogan, f, maxW)
        val floor = base * 0.026f
        // Shrinks until the slogan fits two lines or reaches the floor. At base 1080 it starts at
        // 47.52 and steps down 2.16 toward 28.08, so after about nine steps more than two lines
        // may remain.
        while (lines.size > 2 && size > floor) {
            size -= max(1f, base * 0.002f); f = paintFor(face, size); lines = wrap(slogan, f, maxW)
        }
        val lineH = lineH(f) * 1.02f
        val padX = base * 0.030f; val padY = base * 0.013f
        val r = base * 0.024f
        // A top margin of 1.8% base sits above the first slogan element.
        var y = sloTop + base * 0.018f
        when (theme.slogan) {
            "pill" -> {
                lines.forEach { ln ->
                    val lw = f.measureText(ln); val plw = lw + padX * 2; val plh = lineH + padY * 2
                    val pl = (wpx - plw) / 2f
                    rounded(gd, pl + base * 0.005f, y + base * 0.005f, plw, plh, r, argb(90, 0, 0, 0))
                    rounded(gd, pl, y, plw, plh, r, accent.withA(245))
                    drawText(gd, ln, pl + padX, y + padY, f, white)
                    y += plh + base * 0.008f
                }
            }
            "ribbon" -> {
                lines.forEach { ln ->
                    val lw = f.measureText(ln); val rw = lw + padX * 2; val rh = lineH + padY * 2
                    val rx = (wpx - rw) / 2f
                    // The ribbon body is a plain rectangle in the accent.
                    panel(gd, rx, y, rw, rh, accent.withA(245))
                    val nch = rh * 0.5f
                    // Darker triangles cover both ends, pointing inward by half the ribbon's
                    // height, to cut a notch at each end.
                    poly(gd, floatArrayOf(rx, y, rx + nch, y + rh / 2f, rx, y + rh), mix(accent, Color.BLACK, 0.35f))
                    poly(gd, floatArrayOf(rx + rw, y, rx + rw - nch, y + rh / 2f, rx + rw, y + rh), mix(accent, Color.BLACK, 0.35f))
                    drawText(gd, ln, rx + padX, y + padY, f, white)
                    y += rh + base * 0.010f
                }
            }
            "outline" -> {
                // The outline is 6% of the size, at least 2 px, drawn behind the white fill.
                val sw = max(2f, size * 0.06f)
                lines.forEach { ln ->
                    drawText(gd, ln, (wpx - f.measureText(ln)) / 2f, y, f, white, strokeW = sw, strokeColor = accent.withA(255))
                    y += lineH
                }
                y += base * 0.010f
            }
            else -> {
                // The else case draws shadowed centred lines, then an accent rule under them.
                var widest = 0f
                lines.forEach { ln ->
                    val lw = f.measureText(ln); widest = max(widest, lw)
                    drawText(gd, ln, (wpx - lw) / 2f, y, f, white, shadow = true, off = base * 0.004f); y += lineH
                }
                // The rule extends 4% base beyond the widest line, capped at 70% of the width.
                val rw = min(widest + base * 0.040f, wpx * 0.70f)
                rounded(gd, (wpx - rw) / 2f, y + base * 0.004f, rw, base * 0.010f, base * 0.005f, accent.withA(255))
                y += base * 0.040f
            }
        }
        return y
    }

    // Crop the upper overlay to its drawn extent and place it just below the brand bar,
    // scaling it down when it would reach past 52% of the poster height.
    private fun compositeUpper(
        c: Canvas, group: Bitmap, w: Int, h: Int, base: Float, topH: Float, padTop: Float,
    ) {
        // Nothing drawn means nothing to composite.
        val b = alphaBBox(group) ?: return
        // The crop starts at padTop or higher. Rows from padTop down are kept even when the first
        // ink is lower, so the space reserved above the title is preserved.
        val top = min(padTop.toInt(), b.y0)
        val cw = b.x1 - b.x0; val ch = b.y1 - top
        // Guards createBitmap against a zero-sized crop.
        if (cw <= 0 || ch <= 0) return
        val crop = Bitmap.createBitmap(group, b.x0, top, cw, ch)
        // The block is placed 3% base below the white block's bottom, inside the poster's own
        // coordinates.
        val baseTop = topH + base * 0.030f
        val bandBot = h * 0.52f
        // At h 1350, base 1080 and topH 148.5, baseTop is 180.9 and bandBot is 702, so availH is
        // 521.1.
        val availH = max(1f, bandBot - baseTop)
        // With availH 521.1, a 600 px tall crop scales by 0.8685 to 521 px, and its width shrinks
        // by the same factor.
        if (ch > availH) {
            val scale = availH / ch
            val newW = max(1, (cw * scale).toInt())
            val scaled = Bitmap.createScaledBitmap(crop, newW, max(1, (ch * scale).toInt()), true)
            // The scaled block keeps the crop's horizontal centre, clamped so it never starts left
            // of 0.
            c.drawBitmap(scaled, ((b.x0 + cw / 2f) - newW / 2f).coerceAtLeast(0f), baseTop, null)
            scaled.recycle()
        } else {
            // A block that fits is drawn unscaled at its original x.
            c.drawBitmap(crop, b.x0.toFloat().coerceAtLeast(0f), baseTop, null)
        }
        crop.recycle()
    }

    /**
     * Pixel bounds with x1 and y1 exclusive, so x1 − x0 is the width.
     */
    private data class BBox(val x0: Int, val y0: Int, val x1: Int, val y1: Int)

    // Tight bounds of a bitmap's non-transparent pixels; x1 and y1 are exclusive.
    private fun alphaBBox(bmp: Bitmap): BBox? {
        val w = bmp.width; val h = bmp.height
        /**
         * Reads every pixel into one array. A 1080×1350 bitmap needs 1,458,000 ints.
         */
        val px = IntArray(w * h); bmp.getPixels(px, 0, w, 0, 0, w, h)
        var x0 = w; var y0 = h; var x1 = -1; var y1 = -1
        for (y in 0 until h) {
            val off = y * w
            for (x in 0 until w) {
                // Any non-zero alpha counts as drawn, even nearly transparent scrim edges.
                if ((px[off + x] ushr 24) != 0) {
                    if (x < x0) x0 = x; if (x > x1) x1 = x; if (y < y0) y0 = y; if (y > y1) y1 = y
                }
            }
        }
        /**
         * x1 still at −1 means no pixel had alpha; otherwise the maxima become exclusive bounds.
         */
        return if (x1 < 0) null else BBox(x0, y0, x1 + 1, y1 + 1)
    }

    // ---- doctor card (bottom) ----
    // Dark translucent card with the doctor's name, specialty and qualifications and an accent bar
    // on its left edge, its bottom at baseline. Returns the card's top y so the slogan can sit above it.
    private fun drawDoctorCard(
        c: Canvas, doc: Doctor?, w: Int, base: Float, baseline: Float, accent: Int, whiteLight: Int,
    ): Float? {
        // With no doctor there is no card, and the caller then anchors the slogan on the pill or
        // bar.
        if (doc == null) return null
        val fName = brandPaint(base * 0.038f)
        val fTx = brandPaint(base * 0.024f)
        // Each non-blank field is paired with its paint, so blank fields take no row.
        val lines = listOf(
            doc.name.takeIf { it.isNotBlank() }?.let { it to fName },
            doc.specialty.takeIf { it.isNotBlank() }?.let { it to fTx },
            doc.qualifications.takeIf { it.isNotBlank() }?.let { it to fTx },
        ).filterNotNull()
        // A doctor with every field blank also yields no card.
        if (lines.isEmpty()) return null
        // Rows are spaced by ink height of their own text, not by font line height.
        val heights = lines.map { (t, fp) -> boundsH(t, fp) }
        val gap = base * 0.012f
        // Rows are separated by gaps only between them, not after the last.
        val contentH = heights.sum() + gap * (lines.size - 1)
        val padX = base * 0.026f; val accentW = base * 0.014f
        val widest = lines.maxOf { (t, fp) -> fp.measureText(t) }
        // The card width fits the widest row plus padding and the accent bar, capped at 86% of the
        // width.
        val cardW = min(w * 0.86f, widest + padX * 2 + accentW)
        // padX also serves as top and bottom padding.
        val cardH = contentH + padX * 2
        val cardX = (w - cardW) / 2f
        // The bottom edge is pinned to baseline and the card grows upward.
        val cardY = baseline - cardH
        val r = base * 0.016f
        rounded(c, cardX + base * 0.006f, cardY + base * 0.006f, cardW, cardH, r, argb(90, 0, 0, 0))
        rounded(c, cardX, cardY, cardW, cardH, r, argb(170, 16, 24, 34))
        // The accent bar spans the left edge, inset by half the corner radius top and bottom to
        // stay within the rounded corners.
        rounded(c, cardX, cardY + r / 2f, accentW, cardH - r, accentW / 2f, accent.withA(255))
        var y = cardY + padX
        lines.forEachIndexed { i, (t, fp) ->
            val lw = fp.measureText(t)
            // Each row is centred in the area right of the accent bar.
            drawText(c, t, cardX + accentW + (cardW - accentW - lw) / 2f, y, fp, whiteLight)
            y += heights[i] + gap
        }
        return cardY
    }

    // ---- icons ----
    private fun iconPhone(c: Canvas, x: Float, y: Float, s: Float, col: Int) {
        // The body is a rounded rectangle 62% as wide as tall, with a darker screen and
        // home-button dot on top.
        val ww = s * 0.62f
        rounded(c, x, y, ww, s, s * 0.16f, col)
        c.drawRect(x + ww * 0.20f, y + s * 0.17f, x + ww * 0.80f, y + s * 0.72f, fill(argb(70, 0, 0, 0)))
        c.drawOval(RectF(x + ww * 0.40f, y + s * 0.80f, x + ww * 0.60f, y + s * 0.93f), fill(argb(70, 0, 0, 0)))
    }

    /**
     * A circle head with a triangle below reaching the tip at y + s, and a hole filled with circ.
     */
    private fun iconPin(c: Canvas, cx: Float, y: Float, s: Float, col: Int, circ: Int) {
        val rr = s * 0.34f
        c.drawOval(RectF(cx - rr, y, cx + rr, y + 2 * rr), fill(col))
        val tip = rr * 0.80f
        poly(c, floatArrayOf(cx - tip, y + rr * 1.2f, cx + tip, y + rr * 1.2f, cx, y + s), col)
        val hole = rr * 0.42f
        c.drawOval(RectF(cx - hole, y + rr * 0.6f, cx + hole, y + rr * 0.6f + 2 * hole), fill(circ))
    }

    /**
     * Exact campaign slugs mapped to glyph names understood by drawGlyph.
     */
    private val campaignIcon = mapOf(
        "cardiology" to "heart", "women-health" to "heart", "mens-health" to "heart", "kindness" to "heart",
        "happiness" to "heart", "self-care" to "heart", "elderly-care" to "heart", "older-persons" to "heart",
        "organ-donation" to "heart", "humanitarian" to "heart",
        "tobacco-cessation" to "lungs", "lung-cancer" to "lungs", "copd" to "lungs", "asthma" to "lungs",
        "pneumonia" to "lungs", "tb" to "lungs",
        "oncology" to "ribbon", "aids-hiv" to "ribbon", "rare-disease" to "ribbon", "lupus" to "ribbon",
        "psoriasis" to "ribbon", "sickle-cell" to "ribbon", "autism" to "ribbon", "down-syndrome" to "ribbon",
        "epilepsy" to "ribbon", "leprosy" to "ribbon", "thyroid" to "ribbon", "arthritis" to "ribbon",
        "alzheimer-brain" to "brain", "brain-day" to "brain", "stroke" to "brain", "mental-health" to "brain",
        "suicide-prevention" to "brain", "cerebral-palsy" to "brain", "sleep" to "brain",
        "blood-donation" to "droplet", "dengue" to "droplet", "diabetes-camp" to "droplet", "ors" to "droplet",
        "water-sanitation" to "droplet", "hand-hygiene" to "droplet", "thrombosis" to "droplet",
        "liver-hepatitis" to "droplet", "kidney" to "droplet", "menstrual-hygiene" to "droplet",
        "vaccination" to "virus", "immunization" to "virus", "polio" to "virus", "antibiotic-resistance" to "virus",
        "ntd" to "virus", "rabies" to "virus", "sepsis" to "virus",
        "dental" to "tooth", "eye-care" to "eye", "hearing" to "ear",
        "voice" to "pulse", "general-checkup" to "pulse", "emergency" to "pulse", "first-aid" to "pulse",
        "patient-safety" to "pulse", "uhc" to "pulse", "trauma" to "pulse", "anaesthesia" to "pulse",
        "yoga" to "person", "obesity" to "person", "physiotherapy" to "person", "osteoporosis" to "person",
        "spine" to "person", "road-safety" to "person", "disability" to "person", "girl-child" to "person",
        "nutrition" to "leaf", "food" to "leaf", "environment" to "leaf",
        "maternity" to "baby", "breastfeeding" to "baby", "prematurity" to "baby", "child-health" to "baby",
        "midwife" to "baby", "immunization-child" to "baby",
        "doctors-day" to "plus", "nurses-day" to "plus", "pharmacist" to "plus", "radiography" to "plus",
        "national-india" to "plus", "uhc-india" to "plus",
    )
    /**
     * Slugs that never get an icon, checked before any other lookup.
     */
    private val noIcon = setOf("teachers-day", "engineers-day", "science", "chhattisgarh")
    /**
     * Substring keywords checked in list order, and the first hit wins. "childhood cancer"
     * contains "cancer" before "child" is tested, so it gets ribbon.
     */
    private val iconKeywords = listOf(
        "cardi" to "heart", "heart" to "heart", "lung" to "lungs", "tobacco" to "lungs", "smok" to "lungs",
        "asthma" to "lungs", "copd" to "lungs", "brain" to "brain", "stroke" to "brain", "mental" to "brain",
        "cancer" to "ribbon", "tumour" to "ribbon", "tumor" to "ribbon", "blood" to "droplet",
        "dengue" to "droplet", "diabet" to "droplet", "kidney" to "droplet", "liver" to "droplet",
        "hepat" to "droplet", "eye" to "eye", "vision" to "eye", "dental" to "tooth", "tooth" to "tooth",
        "oral" to "tooth", "hearing" to "ear", "vaccin" to "virus", "immun" to "virus", "polio" to "virus",
        "yoga" to "person", "fitness" to "person", "obesity" to "person", "nutri" to "leaf",
        "environment" to "leaf", "mater" to "baby", "breastf" to "baby", "child" to "baby", "infant" to "baby",
    )

    /**
     * Lookup order: festival- prefix or noIcon gives none, then exact slug, then headline
     * keywords, then plus for any other non-empty slug. A null or empty campaign with no keyword
     * gives null.
     */
    private fun iconFor(campaign: String?, headline: String): String? {
        val slug = (campaign ?: "").lowercase(Locale.ROOT)
        if (slug.startsWith("festival-") || slug in noIcon) return null
        campaignIcon[slug]?.let { return it }
        val t = headline.lowercase(Locale.ROOT)
        iconKeywords.firstOrNull { (kw, _) -> kw in t }?.let { return it.second }
        return if (slug.isNotEmpty()) "plus" else null
    }

    /**
     * r is the glyph radius. Shapes are built from fills and strokes within about ±r of the
     * centre, and an unknown name draws nothing.
     */
    private fun drawGlyph(name: String, c: Canvas, cx: Float, cy: Float, r: Float, col: Int) {
        when (name) {
            "heart" -> {
                // Two overlapping lobes plus a downward triangle form the heart.
                c.drawOval(RectF(cx - r, cy - r * 0.65f, cx - r * 0.02f, cy + r * 0.15f), fill(col))
                c.drawOval(RectF(cx + r * 0.02f, cy - r * 0.65f, cx + r, cy + r * 0.15f), fill(col))
                poly(c, floatArrayOf(cx - r * 0.95f, cy - r * 0.18f, cx + r * 0.95f, cy - r * 0.18f, cx, cy + r), col)
            }
            "lungs" -> {
                // The trachea is a thick vertical line above two lung ovals; the angled lines
                // below it are the bronchi.
                c.drawLine(cx, cy - r * 0.95f, cx, cy - r * 0.2f, stroke(col, max(3f, r * 0.20f)))
                c.drawOval(RectF(cx - r * 0.90f, cy - r * 0.30f, cx - r * 0.05f, cy + r * 0.95f), fill(col))
                c.drawOval(RectF(cx + r * 0.05f, cy - r * 0.30f, cx + r * 0.90f, cy + r * 0.95f), fill(col))
                c.drawLine(cx, cy - r * 0.35f, cx - r * 0.42f, cy + r * 0.1f, stroke(col, max(3f, r * 0.13f)))
                c.drawLine(cx, cy - r * 0.35f, cx + r * 0.42f, cy + r * 0.1f, stroke(col, max(3f, r * 0.13f)))
            }
            "brain" -> {
                c.drawOval(RectF(cx - r, cy - r * 0.85f, cx + r, cy + r * 0.85f), fill(col))
                // Brain folds are drawn as translucent dark lines over the filled oval.
                val ln = argb(70, 0, 0, 0); val wdt = max(2f, r * 0.09f)
                c.drawLine(cx, cy - r * 0.7f, cx, cy + r * 0.7f, stroke(ln, wdt))
                arc(c, cx - r * 0.75f, cy - r * 0.55f, cx - r * 0.05f, cy + r * 0.25f, 0f, 300f, ln, wdt)
                // The end angle 540 minus start 240 gives a 300° sweep.
                arc(c, cx + r * 0.05f, cy - r * 0.55f, cx + r * 0.75f, cy + r * 0.25f, 240f, 540f, ln, wdt)
            }
            "ribbon" -> {
                // The ribbon is a stroked loop with two diverging tails.
                c.drawOval(RectF(cx - r * 0.55f, cy - r, cx + r * 0.55f, cy + r * 0.15f), stroke(col, max(3f, r * 0.22f)))
                c.drawLine(cx - r * 0.22f, cy, cx - r * 0.50f, cy + r, stroke(col, max(3f, r * 0.22f)))
                c.drawLine(cx + r * 0.22f, cy, cx + r * 0.50f, cy + r, stroke(col, max(3f, r * 0.22f)))
            }
            "droplet" -> {
                c.drawOval(RectF(cx - r * 0.72f, cy - r * 0.05f, cx + r * 0.72f, cy + r * 0.92f), fill(col))
                // An upward triangle over a round base gives the droplet point.
                poly(c, floatArrayOf(cx - r * 0.55f, cy + r * 0.30f, cx + r * 0.55f, cy + r * 0.30f, cx, cy - r * 0.95f), col)
            }
            "tooth" -> {
                c.drawOval(RectF(cx - r * 0.82f, cy - r * 0.92f, cx + r * 0.82f, cy + r * 0.55f), fill(col))
                poly(c, floatArrayOf(cx - r * 0.72f, cy + r * 0.10f, cx - r * 0.32f, cy + r * 0.98f, cx - r * 0.08f, cy + r * 0.35f), col)
                poly(c, floatArrayOf(cx + r * 0.72f, cy + r * 0.10f, cx + r * 0.32f, cy + r * 0.98f, cx + r * 0.08f, cy + r * 0.35f), col)
            }
            "ear" -> {
                val rr = r * 0.70f
                // From 300 to 170 gives a span of −130, which arc wraps to 230°, drawing most of
                // the ear's outer curve.
                arc(c, cx - rr, cy - r * 0.90f, cx + rr, cy + r * 0.90f, 300f, 170f, col, max(3f, r * 0.24f))
                c.drawOval(RectF(cx - r * 0.12f, cy + r * 0.10f, cx + r * 0.28f, cy + r * 0.50f), fill(col))
            }
            "eye" -> {
                c.drawOval(RectF(cx - r, cy - r * 0.62f, cx + r, cy + r * 0.62f), fill(col))
                // A translucent dark disc forms the pupil.
                c.drawOval(RectF(cx - r * 0.34f, cy - r * 0.34f, cx + r * 0.34f, cy + r * 0.34f), fill(argb(140, 0, 0, 0)))
            }
            "plus" -> {
                val t = r * 0.36f
                // A vertical and a horizontal rounded bar, each 0.72 r thick, cross to form the
                // plus.
                rounded(c, cx - t, cy - r, 2 * t, 2 * r, t * 0.5f, col)
                rounded(c, cx - r, cy - t, 2 * r, 2 * t, t * 0.5f, col)
            }
            "virus" -> {
                c.drawOval(RectF(cx - r * 0.58f, cy - r * 0.58f, cx + r * 0.58f, cy + r * 0.58f), fill(col))
                // Eight spikes at 45° steps, each a line ending in a small knob at 0.95 r.
                var a = 0; while (a < 360) {
                    val rad = Math.toRadians(a.toDouble())
                    val x = cos(rad).toFloat(); val y = sin(rad).toFloat()
                    c.drawLine(cx + x * r * 0.55f, cy + y * r * 0.55f, cx + x * r * 0.95f, cy + y * r * 0.95f, stroke(col, max(2f, r * 0.12f)))
                    c.drawOval(RectF(cx + x * r * 0.95f - r * 0.10f, cy + y * r * 0.95f - r * 0.10f, cx + x * r * 0.95f + r * 0.10f, cy + y * r * 0.95f + r * 0.10f), fill(col))
                    a += 45
                }
            }
            "person" -> {
                c.drawOval(RectF(cx - r * 0.28f, cy - r * 0.98f, cx + r * 0.28f, cy - r * 0.42f), fill(col))
                // A triangle body sits below a round head.
                poly(c, floatArrayOf(cx, cy - r * 0.45f, cx - r * 0.72f, cy + r * 0.92f, cx + r * 0.72f, cy + r * 0.92f), col)
            }
            "baby" -> {
                c.drawOval(RectF(cx - r * 0.50f, cy - r * 0.92f, cx + r * 0.50f, cy + r * 0.05f), fill(col))
                c.drawOval(RectF(cx - r * 0.62f, cy - r * 0.05f, cx + r * 0.62f, cy + r * 0.95f), fill(col))
            }
            "pulse" -> {
                // A heartbeat trace drawn as an open stroked path across the full diameter.
                polyline(c, floatArrayOf(cx - r, cy, cx - r * 0.45f, cy, cx - r * 0.22f, cy - r * 0.7f, cx, cy + r * 0.7f, cx + r * 0.22f, cy - r * 0.45f, cx + r * 0.45f, cy, cx + r, cy), col, max(3f, r * 0.18f))
            }
            "leaf" -> {
                val w = r * 0.78f
                // A diamond with a darker midrib.
                poly(c, floatArrayOf(cx, cy - r, cx + w, cy, cx, cy + r, cx - w, cy), col)
                c.drawLine(cx, cy - r * 0.9f, cx, cy + r * 0.9f, stroke(argb(80, 0, 0, 0), max(2f, r * 0.10f)))
            }
        }
    }

    // ---- low-level draw helpers ----
    private fun drawText(
        c: Canvas, text: String, x: Float, yTop: Float, p: Paint, color: Int,
        shadow: Boolean = false, off: Float = 0f, strokeW: Float = 0f, strokeColor: Int = 0,
        shadowColor: Int = Color.argb(160, 0, 0, 0),
    ) {
        // yTop is the top of the ascent. ascent is negative, so subtracting it moves down to the
        // baseline.
        val baseline = yTop - p.fontMetrics.ascent
        // Layers go shadow, then stroke, then fill. Each uses a copy of p, so the caller's paint
        // is unchanged.
        if (shadow) {
            val sp = Paint(p).apply { style = Paint.Style.FILL; this.color = shadowColor }
            c.drawText(text, x + off, baseline + off, sp)
        }
        if (strokeW > 0f) {
            val sp = Paint(p).apply { style = Paint.Style.STROKE; strokeWidth = strokeW; this.color = strokeColor; strokeJoin = Paint.Join.ROUND }
            c.drawText(text, x, baseline, sp)
        }
        c.drawText(text, x, baseline, Paint(p).apply { style = Paint.Style.FILL; this.color = color })
    }

    /**
     * The font's full line height, independent of the text.
     */
    private fun lineH(p: Paint): Float = p.fontMetrics.descent - p.fontMetrics.ascent

    /**
     * Ink height of this exact text, so lowercase-only text measures shorter than "Ag".
     */
    private fun boundsH(text: String, p: Paint): Float {
        val r = Rect(); p.getTextBounds(text, 0, text.length, r); return r.height().toFloat()
    }

    /**
     * Greedy word wrap on spaces. Empty pieces are dropped, so runs of spaces collapse, and a word
     * wider than maxW still gets a line of its own unbroken.
     */
    private fun wrap(text: String, p: Paint, maxW: Int): List<String> {
        val words = text.split(" ").filter { it.isNotEmpty() }
        // Empty or all-space text yields no lines.
        if (words.isEmpty()) return emptyList()
        val lines = mutableListOf<String>()
        var cur = StringBuilder()
        for (word in words) {
            val cand = if (cur.isEmpty()) word else "$cur $word"
            if (p.measureText(cand) <= maxW) cur = StringBuilder(cand)
            else { if (cur.isNotEmpty()) lines.add(cur.toString()); cur = StringBuilder(word) }
        }
        if (cur.isNotEmpty()) lines.add(cur.toString())
        return lines
    }

    /**
     * A new anti-aliased fill paint per call.
     */
    private fun fill(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; this.color = color }

    /**
     * Round caps and joins soften line ends in the glyphs and icons.
     */
    private fun stroke(color: Int, width: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; this.color = color; strokeWidth = width; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    private fun panel(c: Canvas, x: Float, y: Float, w: Float, h: Float, col: Int) {
        c.drawRect(x, y, x + w, y + h, fill(col))
    }

    private fun rounded(c: Canvas, x: Float, y: Float, w: Float, h: Float, r: Float, col: Int) {
        c.drawRoundRect(RectF(x, y, x + w, y + h), r, r, fill(col))
    }

    /**
     * pts holds x,y pairs. The path is closed back to the first point and filled.
     */
    private fun poly(c: Canvas, pts: FloatArray, color: Int) {
        val path = Path(); path.moveTo(pts[0], pts[1])
        var i = 2; while (i < pts.size) { path.lineTo(pts[i], pts[i + 1]); i += 2 }
        path.close(); c.drawPath(path, fill(color))
    }

    /**
     * The same as poly but left open and stroked.
     */
    private fun polyline(c: Canvas, pts: FloatArray, color: Int, width: Float) {
        val path = Path(); path.moveTo(pts[0], pts[1])
        var i = 2; while (i < pts.size) { path.lineTo(pts[i], pts[i + 1]); i += 2 }
        c.drawPath(path, stroke(color, width))
    }

    // Draws the arc from start to end angle; a non-positive span wraps around by 360°.
    private fun arc(c: Canvas, l: Float, t: Float, r: Float, b: Float, start: Float, end: Float, color: Int, width: Float) {
        // A span of 0 also becomes a full 360° circle.
        val span = end - start
        val sv = if (span <= 0f) span + 360f else span
        c.drawArc(RectF(l, t, r, b), start, sv, false, stroke(color, width))
    }

    /**
     * A vertical alpha ramp from a0 at the top to a1 at the bottom. A band less than 1 px tall or
     * wide is skipped.
     */
    private fun gradBand(gd: Canvas, x: Float, y: Float, w: Float, h: Float, color: Int, a0: Int, a1: Int) {
        if (w < 1f || h < 1f) return
        val paint = Paint().apply {
            shader = LinearGradient(x, y, x, y + h, color.withA(a0), color.withA(a1), Shader.TileMode.CLAMP)
        }
        gd.drawRect(x, y, x + w, y + h, paint)
    }

    private fun scrim(gd: Canvas, x: Float, y: Float, w: Float, h: Float, maxA: Int, color: Int = Color.BLACK) {
        if (w < 1f || h < 1f) return
        // Edges get 35% of the peak, so maxA 120 gives 42 at top and bottom and 120 at the middle.
        val edge = (maxA * 0.35f).toInt()
        val paint = Paint().apply {
            shader = LinearGradient(x, y, x, y + h,
                intArrayOf(color.withA(edge), color.withA(maxA), color.withA(edge)),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        }
        gd.drawRect(x, y, x + w, y + h, paint)
    }

    /**
     * Any exception while loading or scaling reports false, as if no logo existed.
     */
    private fun pasteLogo(c: Canvas, x: Float, y: Float, w: Float, h: Float): Boolean = runCatching {
        val src = loadLogo() ?: return false
        // Fits inside the box with aspect kept, then centres in it.
        val sc = min(w / src.width, h / src.height)
        val nw = max(1, (src.width * sc).toInt()); val nh = max(1, (src.height * sc).toInt())
        val logo = Bitmap.createScaledBitmap(src, nw, nh, true)
        c.drawBitmap(logo, x + (w - nw) / 2f, y + (h - nh) / 2f, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        true
    }.getOrDefault(false)

    private fun loadLogo(): Bitmap? {
        // A readable file logo wins. A missing file or failed decode falls back to the bundled
        // logo.png asset.
        logoFile?.takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path)?.let { b -> return b } }
        return runCatching { context.assets.open("logo.png").use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }

    // ---- color helpers ----
    private fun argb(a: Int, r: Int, g: Int, b: Int) = Color.argb(a, r, g, b)
    private fun rgb(r: Int, g: Int, b: Int) = Color.rgb(r, g, b)
    /**
     * Keeps the colour's RGB and replaces only its alpha.
     */
    private fun Int.withA(a: Int) = Color.argb(a, Color.red(this), Color.green(this), Color.blue(this))
    /**
     * Per-channel linear blend: t 0 gives a, t 1 gives b, and mixing with black at 0.12 scales
     * each channel by 0.88. The result is opaque.
     */
    private fun mix(a: Int, b: Int, t: Float): Int = Color.rgb(
        (Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt(),
        (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt(),
        (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt(),
    )
    /**
     * A missing leading # is added before parsing, and any parse failure returns the fallback
     * colour.
     */
    private fun parseHex(hex: String, fallback: String): Int = runCatching {
        Color.parseColor(if (hex.startsWith("#")) hex else "#$hex")
    }.getOrElse { Color.parseColor(fallback) }
}
