/*
 * Builds a plain-text post caption for a picked occasion by looking up an emoji, hashtags and a
 * call-to-action from constant tables keyed by the occasion's campaign string, plus contact
 * details read from a HospitalConfig. generate is the main path: it cleans the title and subject,
 * formats the date, chooses the emoji and call-to-action, then joins five paragraphs, reusing
 * contactBlock and hashtagLine for the last two. hashtagLine merges a tag built from the title
 * with the campaign's tags and the fixed brand tags, keeping the first of any case-insensitive
 * repeat. The tables are read-only, so the functions need no call order, and generate does not use
 * firstComment.
 */
package com.cyvivan.poster.gen

import com.cyvivan.poster.data.HospitalConfig
import com.cyvivan.poster.data.PickedOccasion
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Holds no mutable state: each function builds a new string from its arguments and the constant
 * maps.
 */
object CaptionWriter {

    // ── Per-campaign data ─────────────────────────────────────────────────────
    private val EMOJI = mapOf(
        "cardiology" to "❤️",
        "diabetes-camp" to "🩸",
        "kidney" to "💧",
        "liver-hepatitis" to "🟤",
        "tobacco-cessation" to "🚭",
        "yoga" to "🧘",
        "mental-health" to "🧠",
        "blood-donation" to "🩸",
        "tb" to "🫁",
        "alzheimer-brain" to "🧠",
        "stroke" to "⏱️",
        "eye-care" to "👁️",
        "dental" to "🦷",
        "child-health" to "👶",
        "women-health" to "🌸",
        "maternity" to "🤰",
        "midwife" to "🤰",
        "elderly-care" to "🧓",
        "older-persons" to "🧓",
        "oncology" to "🎗️",
        "vaccination" to "💉",
        "immunization" to "💉",
        "rabies" to "🐶",
        "polio" to "💉",
        "dengue" to "🦟",
        "sleep" to "💤",
        "voice" to "🎤",
        "menstrual-hygiene" to "🌸",
        "hand-hygiene" to "🧼",
        "spine" to "🦴",
        "orthopedics" to "🦴",
        "physiotherapy" to "🦴",
        "hearing" to "👂",
        "obesity" to "⚖️",
        "nutrition" to "🥗",
        "food" to "🥗",
        "environment" to "🌿",
        "happiness" to "✨",
        "kindness" to "💛",
        "girl-child" to "👧",
        "science" to "🔬",
        "teachers-day" to "📘",
        "engineers-day" to "⚙️",
        "emergency" to "🚑",
        "trauma" to "⛑️",
        "first-aid" to "⛑️",
        "road-safety" to "\uD83D\uDEE6\uFE0F",
        "antibiotic-resistance" to "💊",
        "self-care" to "🧘",
        "ors" to "🥤",
        "sepsis" to "⏱️",
        "patient-safety" to "🏥",
        "general-checkup" to "🩺",
        "uhc" to "🩺",
        "doctors-day" to "👨‍⚕️",
        "nurses-day" to "👩‍⚕️",
        "mens-health" to "👨",
        "national-india" to "🇮🇳",
        "chhattisgarh" to "🌾",
        "festival-diwali" to "🪔",
        "festival-holi" to "🎨",
        "festival-eid" to "🌙",
        "festival-christmas" to "🎄",
        "festival-ganesh" to "🐘",
        "festival-rakhi" to "🧵",
        "festival-navratri" to "💃",
        "festival-general" to "🪔"
    )

    /**
     * Read by hashtagLine with the campaign as key; a campaign absent from this map adds no
     * campaign tags, and "festival-general" maps to an empty list, so such a post carries only the
     * title tag and the brand tags.
     */
    private val HASHTAGS = mapOf(
        "cardiology" to listOf("#HeartHealth", "#Cardiology"),
        "diabetes-camp" to listOf("#Diabetes", "#BloodSugar", "#PreventDiabetes"),
        "kidney" to listOf("#KidneyHealth", "#StayHydrated"),
        "liver-hepatitis" to listOf("#LiverHealth", "#Hepatitis"),
        "tobacco-cessation" to listOf("#QuitSmoking", "#TobaccoFree", "#HealthyLungs"),
        "yoga" to listOf("#Yoga", "#YogaForAll", "#MindfulLiving"),
        "mental-health" to listOf("#MentalHealth", "#ItsOkayToTalk", "#MindMatters"),
        "blood-donation" to listOf("#DonateBlood", "#GiveBloodGiveLife"),
        "tb" to listOf("#EndTB", "#TBAwareness"),
        "alzheimer-brain" to listOf("#BrainHealth", "#Alzheimers"),
        "stroke" to listOf("#StrokeAwareness", "#ActFAST"),
        "eye-care" to listOf("#EyeCare", "#VisionMatters"),
        "dental" to listOf("#DentalCare", "#OralHealth"),
        "child-health" to listOf("#ChildHealth", "#PaediatricCare"),
        "women-health" to listOf("#WomensHealth", "#EmpoweredWomen"),
        "maternity" to listOf("#SafeMotherhood", "#PrenatalCare"),
        "midwife" to listOf("#Midwife", "#SafeBirth"),
        "elderly-care" to listOf("#ElderlyCare", "#RespectElders"),
        "older-persons" to listOf("#OlderPersons", "#DignityForAll"),
        "oncology" to listOf("#CancerCare", "#EarlyDetection", "#CancerAwareness"),
        "vaccination" to listOf("#GetVaccinated", "#Immunisation"),
        "immunization" to listOf("#Immunisation", "#VaccinesSaveLives"),
        "rabies" to listOf("#RabiesPrevention", "#VaccinateDogs"),
        "polio" to listOf("#PolioFree", "#TwoDropsOfLife"),
        "dengue" to listOf("#DenguePrevention", "#StopDengue", "#MonsoonHealth"),
        "sleep" to listOf("#SleepWell", "#GoodSleep"),
        "voice" to listOf("#VoiceCare", "#ENT"),
        "menstrual-hygiene" to listOf("#MenstrualHygiene", "#PeriodDignity"),
        "hand-hygiene" to listOf("#WashYourHands", "#HandHygiene"),
        "spine" to listOf("#SpineHealth", "#BackCare"),
        "orthopedics" to listOf("#BoneHealth", "#Orthopedics"),
        "physiotherapy" to listOf("#Physiotherapy", "#MovementIsMedicine"),
        "hearing" to listOf("#HearingHealth", "#WorldHearingDay"),
        "obesity" to listOf("#HealthyWeight", "#FightObesity"),
        "nutrition" to listOf("#HealthyEating", "#Nutrition"),
        "food" to listOf("#FoodForAll", "#Nutrition"),
        "environment" to listOf("#SaveThePlanet", "#GreenLiving"),
        "happiness" to listOf("#Happiness", "#JoyfulLiving"),
        "kindness" to listOf("#BeKind", "#PayItForward"),
        "girl-child" to listOf("#GirlChild", "#EducateHer", "#ProtectHer"),
        "science" to listOf("#NationalScienceDay", "#JaiVigyan"),
        "teachers-day" to listOf("#TeachersDay", "#ThankATeacher"),
        "engineers-day" to listOf("#EngineersDay", "#JaiVisvesvaraya"),
        "emergency" to listOf("#Emergency24x7", "#ERReady"),
        "trauma" to listOf("#TraumaPrevention", "#StaySafe"),
        "first-aid" to listOf("#FirstAid", "#CPRSavesLives"),
        "road-safety" to listOf("#SadakSurakshaJeevanRaksha", "#RoadSafety"),
        "antibiotic-resistance" to listOf("#AntibioticAwareness", "#UseWisely"),
        "self-care" to listOf("#SelfCare", "#YourHealthInYourHands"),
        "ors" to listOf("#ORS", "#StopDehydration"),
        "sepsis" to listOf("#StopSepsis", "#ActFast"),
        "patient-safety" to listOf("#PatientSafety", "#SafeCare"),
        "general-checkup" to listOf("#PreventiveHealth", "#AnnualCheckup"),
        "uhc" to listOf("#HealthForAll", "#UHCDay"),
        "doctors-day" to listOf("#DoctorsDay", "#ThankADoctor"),
        "nurses-day" to listOf("#NursesDay", "#ThankANurse"),
        "mens-health" to listOf("#MensHealth", "#Movember"),
        "national-india" to listOf("#JaiHind", "#IndiaProud"),
        "chhattisgarh" to listOf(
            "#Chhattisgarh", "#ChhattisgarhRajyotsava", "#Manendragarh"
        ),
        "festival-diwali" to listOf("#HappyDiwali", "#Deepavali", "#FestivalOfLights"),
        "festival-holi" to listOf("#HappyHoli", "#HoliHai", "#FestivalOfColours"),
        "festival-eid" to listOf("#EidMubarak"),
        "festival-christmas" to listOf("#MerryChristmas", "#ChristmasJoy"),
        "festival-ganesh" to listOf("#GanpatiBappaMorya", "#GaneshChaturthi"),
        "festival-rakhi" to listOf("#RakshaBandhan", "#Rakhi"),
        "festival-navratri" to listOf("#Navratri", "#JaiMataDi"),
        "festival-general" to emptyList()
    )

    // Always appended — brand + location (Chhattisgarh).
    private val BRAND_TAGS = listOf(
        "#RiversideClinic", "#AdvancedSurgicalCare", "#Manendragarh",
        "#Chhattisgarh", "#MCBdistrict"
    )

    /**
     * Only some campaigns have their own line here; generate gives other "festival-" campaigns the
     * "festival-general" text and every remaining campaign a generic sentence, so "festival-holi"
     * gets the festival-general wish.
     */
    private val CTA = mapOf(
        "cardiology" to "Care for your heart at every age - book a cardiac evaluation with our team.",
        "diabetes-camp" to "Know your numbers. Book a free blood-sugar screening at Riverside Clinic.",
        "kidney" to "Annual kidney check-up takes just minutes. Book yours today.",
        "tobacco-cessation" to "Ready to quit? Talk to our doctors about a personalised cessation plan.",
        "tb" to "Persistent cough? Get screened for TB - early detection saves lives.",
        "vaccination" to "Stay protected - check your vaccination schedule with our team.",
        "immunization" to "Bring your child for routine immunisation at Riverside Clinic.",
        "oncology" to "Early detection saves lives. Book your cancer screening today.",
        "blood-donation" to "Donate blood at Riverside Clinic - one donation can save three lives.",
        "maternity" to "Comprehensive maternity care from pre-natal to post-natal at Riverside Clinic.",
        "child-health" to "Bring your little one in for a wellness check-up at Riverside Clinic.",
        "elderly-care" to "Compassionate geriatric care for your loved ones at Riverside Clinic.",
        "yoga" to "Movement is medicine. Take a moment for your body today.",
        "mental-health" to "It's okay to talk. If you need support, our team is here for you.",
        "general-checkup" to "Annual health check-up catches problems early. Book yours today.",
        "emergency" to "Riverside Clinic ER - ready for you, 24x7.",
        "dental" to "Healthy smiles start here. Book your dental check at Riverside Clinic.",
        "eye-care" to "Clear vision changes everything. Schedule your eye exam today.",
        "midwife" to "Safe, supported births at Riverside Clinic - meet our care team.",
        "festival-general" to "Wishing you and your family good health and joy. - Team Riverside Clinic.",
        "national-india" to "Saluting India. - Team Riverside Clinic.",
        "chhattisgarh" to "Proudly serving Chhattisgarh. - Team Riverside Clinic."
    )

    // A CamelCase hashtag built from the topic title (e.g. "Tobacco Cessation Day").
    private fun topicHashtag(title: String): String {
        // Punctuation is dropped before splitting, which joins hyphenated words: "World No-Tobacco
        // Day" becomes the words World, NoTobacco and Day.
        val words = title.filter { it.isLetterOrDigit() || it.isWhitespace() }
            .split(Regex("\\s+")).filter { it.isNotEmpty() }
        // A blank or punctuation-only title yields "", which hashtagLine's length check then
        // skips.
        if (words.isEmpty()) return ""
        // Only the first character of each word is uppercased and the rest keep their case, so
        // "hiv day" gives "HivDay" but "HIV day" gives "HIVDay".
        val body = words.joinToString("") { w ->
            w.substring(0, 1).uppercase() + w.substring(1)
        }
        // Continuing the earlier example, the words join to "#WorldNoTobaccoDay".
        return "#$body"
    }

    // Hashtag line, most relevant first: the chosen topic, then campaign tags,
    // then the standard brand + location tags. De-duplicated case-insensitively.
    fun hashtagLine(picked: PickedOccasion): String {
        // Insertion order sets priority, because de-duplication later keeps the first occurrence
        // of each tag.
        val tags = mutableListOf<String>()
        // The length check rejects the empty string returned for a title with no letters or
        // digits.
        topicHashtag(picked.title.trim()).takeIf { it.length > 1 }?.let { tags.add(it) }
        // A null campaign becomes "", which matches no key, so orEmpty adds nothing.
        tags.addAll(HASHTAGS[picked.campaign ?: ""].orEmpty())
        // Brand tags go last, so a campaign or title tag with the same spelling wins the position.
        tags.addAll(BRAND_TAGS)
        // Holds lowercased forms so "#Yoga" and "#yoga" count as the same tag.
        val seen = mutableSetOf<String>()
        // seen.add returns false for a repeat, so only the first spelling survives; with title
        // "Yoga", "#Yoga" comes from the title and the campaign's "#Yoga" is dropped.
        return tags.filter { seen.add(it.lowercase()) }.joinToString(" ")
    }

    // Contact block from editable config (phone + address).
    fun contactBlock(config: HospitalConfig): String {
        // Two lines, phone then address, each after a symbol prefix; generate places this block as
        // its fourth paragraph.
        return "\uD83D\uDCDE  ${config.phone}\n" +
            "\uD83D\uDCCD  ${config.address}"
    }

    // First comment: the contact block plus the website link, if one is set.
    fun firstComment(config: HospitalConfig): String {
        // A null or blank website leaves the result at two lines, with no trailing third line.
        val site = if (config.website.isNullOrBlank()) "" else "\n\uD83C\uDF10 ${config.website}"
        // The phone line wording and spacing differ from contactBlock, so the two texts are not
        // interchangeable.
        return "\uD83D\uDCDE Book an appointment: ${config.phone}\n" +
            "\uD83D\uDCCD ${config.address}$site"
    }

    // Assemble the caption: emoji title | date, the subject text, then a
    // campaign CTA, the contact block, and the hashtag line.
    fun generate(picked: PickedOccasion, config: HospitalConfig): String {
        // Trimmed so stray spaces do not sit between the emoji and the title, or before the
        // separator, in the header.
        val title = picked.title.trim()
        // Example: "World Heart Day - Keep your heart strong" leaves "Keep your heart strong"; a
        // second " - " later in the text is kept.
        var subject = picked.subject.trim()
        // Keep only the text after the first " - ".
        if (" - " in subject) subject = subject.substringAfter(" - ").trim()
        // A null campaign becomes "", which no table contains, so the default emoji and the
        // generic call-to-action apply.
        val campaign = picked.campaign ?: ""
        // Locale.ENGLISH keeps the weekday and month abbreviations in English whatever the device
        // locale; a null date puts the fixed phrase in the date slot.
        val dateStr = picked.date?.format(
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy", Locale.ENGLISH)
        ) ?: "Daily Wellness Tip"

        // Default emoji for any campaign missing from EMOJI, including "".
        val emoji = EMOJI[campaign] ?: "🩺"
        // Branch order matters: an exact key wins first, then the festival prefix, then the
        // generic line.
        val cta = when {
            // getValue cannot throw here because the key was just checked with "in".
            campaign in CTA -> CTA.getValue(campaign)
            // "festival-general" is a literal key of CTA, so this lookup always finds a value.
            campaign.startsWith("festival-") -> CTA.getValue("festival-general")
            else -> "For expert care, visit Riverside Clinic - we're here for you."
        }

        // Capitalise the first letter and make sure the body ends with a
        // single period. The body is never truncated here.
        var body = subject
        // An empty subject stays empty but still takes its slot in the joined list, leaving an
        // empty paragraph.
        if (body.isNotEmpty()) {
            // Char.uppercase returns a String, so it is joined with the rest of the text.
            body = body[0].uppercase() + body.substring(1)
            // Any run of trailing spaces and dots is removed first, so "drink water . ." becomes
            // "Drink water." with one period.
            body = body.trimEnd(' ', '.') + "."
        }

        // The emoji, the trimmed title and the date text or the fixed phrase, separated by " | ".
        val header = "$emoji $title | $dateStr"

        // Paragraphs are separated by one blank line, and the caption ends with a single newline.
        return listOf(
            header,
            body,
            cta,
            contactBlock(config),
            hashtagLine(picked)
        ).joinToString("\n\n") + "\n"
    }
}
