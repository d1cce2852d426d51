/*
 * Holds one of fifteen fork client event variants, or only raw JSON when no variant applies, and
 * converts between JSON and that typed form. On reading, the Deserializer looks at the `type`
 * string and tries to bind the node to the matching event class. In every branch it also keeps the
 * whole node as raw JSON. On writing, the Serializer emits whichever variant is set, or else the
 * raw JSON. Callers branch on the variant with the is/as/Optional accessors or with accept and a
 * Visitor, and accept also drives validate and validity. equals, hashCode and toString decide by
 * the variant fields and use the raw JSON only when none is set.
 */
package com.openai.models.live.forks

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import com.openai.core.BaseDeserializer
import com.openai.core.BaseSerializer
import com.openai.core.JsonValue
import com.openai.core.getOrThrow
import com.openai.errors.OpenAIInvalidDataException
import com.openai.models.live.CommentaryAppendEvent
import com.openai.models.live.DecisionCreateEvent
import com.openai.models.live.DecisionItemCreateEvent
import com.openai.models.live.DecisionItemDeleteEvent
import com.openai.models.live.ForkSessionStartEvent
import com.openai.models.live.InputAudioAppendEvent
import com.openai.models.live.InputAudioMuteEvent
import com.openai.models.live.InputAudioUnmuteEvent
import com.openai.models.live.InstructionsAppendEvent
import com.openai.models.live.OutputAudioFixturePlayEvent
import com.openai.models.live.ResponseCreateEvent
import com.openai.models.live.ResponseItemCreateEvent
import com.openai.models.live.SessionCloseEvent
import com.openai.models.live.SessionUpdateEvent
import com.openai.models.live.ThinkingAppendEvent
import java.io.IOException
import java.util.Objects
import java.util.Optional
import kotlin.jvm.JvmStatic
import kotlin.jvm.optionals.getOrNull

/** Union of the client events accepted on a fork, selected by their `type` field. */
@JsonDeserialize(using = ForkClientEvent.Deserializer::class)
@JsonSerialize(using = ForkClientEvent.Serializer::class)
class ForkClientEvent
/**
 * The constructor is private, so instances come only from the companion factories, which set one
 * variant, or from the Deserializer, which sets at most one variant plus `_json`. accept, toString
 * and the Serializer each pick the first non-null field in this declaration order, so a second
 * non-null variant would be ignored by all three.
 */
private constructor(
    private val sessionStart: ForkSessionStartEvent? = null,
    private val sessionUpdate: SessionUpdateEvent? = null,
    private val sessionInputAudioAppend: InputAudioAppendEvent? = null,
    private val sessionInputAudioMute: InputAudioMuteEvent? = null,
    private val sessionInputAudioUnmute: InputAudioUnmuteEvent? = null,
    private val sessionOutputAudioFixturePlay: OutputAudioFixturePlayEvent? = null,
    private val sessionInstructionsAppend: InstructionsAppendEvent? = null,
    private val sessionThinkingAppend: ThinkingAppendEvent? = null,
    private val sessionCommentaryAppend: CommentaryAppendEvent? = null,
    private val decisionCreate: DecisionCreateEvent? = null,
    private val decisionItemCreate: DecisionItemCreateEvent? = null,
    private val decisionItemDelete: DecisionItemDeleteEvent? = null,
    private val responseItemCreate: ResponseItemCreateEvent? = null,
    private val responseCreate: ResponseCreateEvent? = null,
    private val sessionClose: SessionCloseEvent? = null,
    private val _json: JsonValue? = null,
) {

    // This flag is set only after a validate pass finishes without throwing, so later calls return
    // at once. A failed pass leaves it false, and the next call checks everything again.
    private var validated: Boolean = false

    // Each Optional accessor wraps its own field. It is empty for every variant except the one
    // that is set, and all of them are empty for an event the Deserializer could not bind.
    fun sessionStart(): Optional<ForkSessionStartEvent> = Optional.ofNullable(sessionStart)

    fun sessionUpdate(): Optional<SessionUpdateEvent> = Optional.ofNullable(sessionUpdate)

    fun sessionInputAudioAppend(): Optional<InputAudioAppendEvent> =
        Optional.ofNullable(sessionInputAudioAppend)

    fun sessionInputAudioMute(): Optional<InputAudioMuteEvent> =
        Optional.ofNullable(sessionInputAudioMute)

    fun sessionInputAudioUnmute(): Optional<InputAudioUnmuteEvent> =
        Optional.ofNullable(sessionInputAudioUnmute)

    fun sessionOutputAudioFixturePlay(): Optional<OutputAudioFixturePlayEvent> =
        Optional.ofNullable(sessionOutputAudioFixturePlay)

    fun sessionInstructionsAppend(): Optional<InstructionsAppendEvent> =
        Optional.ofNullable(sessionInstructionsAppend)

    fun sessionThinkingAppend(): Optional<ThinkingAppendEvent> =
        Optional.ofNullable(sessionThinkingAppend)

    fun sessionCommentaryAppend(): Optional<CommentaryAppendEvent> =
        Optional.ofNullable(sessionCommentaryAppend)

    fun decisionCreate(): Optional<DecisionCreateEvent> = Optional.ofNullable(decisionCreate)

    fun decisionItemCreate(): Optional<DecisionItemCreateEvent> =
        Optional.ofNullable(decisionItemCreate)

    fun decisionItemDelete(): Optional<DecisionItemDeleteEvent> =
        Optional.ofNullable(decisionItemDelete)

    fun responseItemCreate(): Optional<ResponseItemCreateEvent> =
        Optional.ofNullable(responseItemCreate)

    fun responseCreate(): Optional<ResponseCreateEvent> = Optional.ofNullable(responseCreate)

    fun sessionClose(): Optional<SessionCloseEvent> = Optional.ofNullable(sessionClose)

    // The is-checks only test whether a field is present. All of them are false for an event that
    // carries only raw JSON, which is the case accept routes to the visitor's unknown.
    fun isSessionStart(): Boolean = sessionStart != null

    fun isSessionUpdate(): Boolean = sessionUpdate != null

    fun isSessionInputAudioAppend(): Boolean = sessionInputAudioAppend != null

    fun isSessionInputAudioMute(): Boolean = sessionInputAudioMute != null

    fun isSessionInputAudioUnmute(): Boolean = sessionInputAudioUnmute != null

    fun isSessionOutputAudioFixturePlay(): Boolean = sessionOutputAudioFixturePlay != null

    fun isSessionInstructionsAppend(): Boolean = sessionInstructionsAppend != null

    fun isSessionThinkingAppend(): Boolean = sessionThinkingAppend != null

    fun isSessionCommentaryAppend(): Boolean = sessionCommentaryAppend != null

    fun isDecisionCreate(): Boolean = decisionCreate != null

    fun isDecisionItemCreate(): Boolean = decisionItemCreate != null

    fun isDecisionItemDelete(): Boolean = decisionItemDelete != null

    fun isResponseItemCreate(): Boolean = responseItemCreate != null

    fun isResponseCreate(): Boolean = responseCreate != null

    fun isSessionClose(): Boolean = sessionClose != null

    // Each as-accessor hands its possibly null field to getOrThrow together with the field name.
    // Calling one for a variant that is not set therefore takes getOrThrow's failure path instead
    // of returning null.
    fun asSessionStart(): ForkSessionStartEvent = sessionStart.getOrThrow("sessionStart")

    fun asSessionUpdate(): SessionUpdateEvent = sessionUpdate.getOrThrow("sessionUpdate")

    fun asSessionInputAudioAppend(): InputAudioAppendEvent =
        sessionInputAudioAppend.getOrThrow("sessionInputAudioAppend")

    fun asSessionInputAudioMute(): InputAudioMuteEvent =
        sessionInputAudioMute.getOrThrow("sessionInputAudioMute")

    fun asSessionInputAudioUnmute(): InputAudioUnmuteEvent =
        sessionInputAudioUnmute.getOrThrow("sessionInputAudioUnmute")

    fun asSessionOutputAudioFixturePlay(): OutputAudioFixturePlayEvent =
        sessionOutputAudioFixturePlay.getOrThrow("sessionOutputAudioFixturePlay")

    fun asSessionInstructionsAppend(): InstructionsAppendEvent =
        sessionInstructionsAppend.getOrThrow("sessionInstructionsAppend")

    fun asSessionThinkingAppend(): ThinkingAppendEvent =
        sessionThinkingAppend.getOrThrow("sessionThinkingAppend")

    fun asSessionCommentaryAppend(): CommentaryAppendEvent =
        sessionCommentaryAppend.getOrThrow("sessionCommentaryAppend")

    fun asDecisionCreate(): DecisionCreateEvent = decisionCreate.getOrThrow("decisionCreate")

    fun asDecisionItemCreate(): DecisionItemCreateEvent =
        decisionItemCreate.getOrThrow("decisionItemCreate")

    fun asDecisionItemDelete(): DecisionItemDeleteEvent =
        decisionItemDelete.getOrThrow("decisionItemDelete")

    fun asResponseItemCreate(): ResponseItemCreateEvent =
        responseItemCreate.getOrThrow("responseItemCreate")

    fun asResponseCreate(): ResponseCreateEvent = responseCreate.getOrThrow("responseCreate")

    fun asSessionClose(): SessionCloseEvent = sessionClose.getOrThrow("sessionClose")

    // Raw JSON is present on every deserialized event, known or not. It is absent on events built
    // through the companion factories, so this Optional is empty for those.
    fun _json(): Optional<JsonValue> = Optional.ofNullable(_json)

    // Dispatches to the visit method for the first non-null variant, checked in declaration order.
    // Only when all fifteen fields are null does it pass `_json` to unknown; for deserialized
    // events, `_json` holds the original node.
    fun <T> accept(visitor: Visitor<T>): T {
        return when {
            sessionStart != null -> visitor.visitSessionStart(sessionStart)
            sessionUpdate != null -> visitor.visitSessionUpdate(sessionUpdate)
            sessionInputAudioAppend != null ->
                visitor.visitSessionInputAudioAppend(sessionInputAudioAppend)
            sessionInputAudioMute != null -> visitor.visitSessionInputAudioMute(sessionInputAudioMute)
            sessionInputAudioUnmute != null ->
                visitor.visitSessionInputAudioUnmute(sessionInputAudioUnmute)
            sessionOutputAudioFixturePlay != null ->
                visitor.visitSessionOutputAudioFixturePlay(sessionOutputAudioFixturePlay)
            sessionInstructionsAppend != null ->
                visitor.visitSessionInstructionsAppend(sessionInstructionsAppend)
            sessionThinkingAppend != null -> visitor.visitSessionThinkingAppend(sessionThinkingAppend)
            sessionCommentaryAppend != null ->
                visitor.visitSessionCommentaryAppend(sessionCommentaryAppend)
            decisionCreate != null -> visitor.visitDecisionCreate(decisionCreate)
            decisionItemCreate != null -> visitor.visitDecisionItemCreate(decisionItemCreate)
            decisionItemDelete != null -> visitor.visitDecisionItemDelete(decisionItemDelete)
            responseItemCreate != null -> visitor.visitResponseItemCreate(responseItemCreate)
            responseCreate != null -> visitor.visitResponseCreate(responseCreate)
            // sessionClose is the last variant checked. Control reaches unknown below only after
            // every test above has failed.
            sessionClose != null -> visitor.visitSessionClose(sessionClose)
            else -> visitor.unknown(_json)
        }
    }

    // Checks the held variant by calling that variant's own validate through accept, then returns
    // this so the call can be chained, for example `event.validate().asSessionClose()`.
    fun validate(): ForkClientEvent = apply {
        // This short-circuits once a previous pass has succeeded, so repeated calls on the same
        // event don't walk the nested variant again.
        if (validated) {
            // return@apply leaves only the lambda, and apply still returns this, so a cached call
            // chains just like a fresh one.
            return@apply
        }

        // The anonymous visitor overrides every variant method but not unknown. An event carrying
        // only raw JSON therefore reaches the Visitor default and throws
        // OpenAIInvalidDataException with the message Unknown ForkClientEvent.
        accept(
            object : Visitor<Unit> {
                // The visitor returns Unit, so only an exception from the nested validate can stop
                // the pass here.
                override fun visitSessionStart(sessionStart: ForkSessionStartEvent) {
                    sessionStart.validate()
                }

                override fun visitSessionUpdate(sessionUpdate: SessionUpdateEvent) {
                    sessionUpdate.validate()
                }

                override fun visitSessionInputAudioAppend(
                    sessionInputAudioAppend: InputAudioAppendEvent
                ) {
                    sessionInputAudioAppend.validate()
                }

                override fun visitSessionInputAudioMute(sessionInputAudioMute: InputAudioMuteEvent) {
                    sessionInputAudioMute.validate()
                }

                override fun visitSessionInputAudioUnmute(
                    sessionInputAudioUnmute: InputAudioUnmuteEvent
                ) {
                    sessionInputAudioUnmute.validate()
                }

                override fun visitSessionOutputAudioFixturePlay(
                    sessionOutputAudioFixturePlay: OutputAudioFixturePlayEvent
                ) {
                    sessionOutputAudioFixturePlay.validate()
                }

                override fun visitSessionInstructionsAppend(
                    sessionInstructionsAppend: InstructionsAppendEvent
                ) {
                    sessionInstructionsAppend.validate()
                }

                override fun visitSessionThinkingAppend(sessionThinkingAppend: ThinkingAppendEvent) {
                    sessionThinkingAppend.validate()
                }

                override fun visitSessionCommentaryAppend(
                    sessionCommentaryAppend: CommentaryAppendEvent
                ) {
                    sessionCommentaryAppend.validate()
                }

                override fun visitDecisionCreate(decisionCreate: DecisionCreateEvent) {
                    decisionCreate.validate()
                }

                override fun visitDecisionItemCreate(decisionItemCreate: DecisionItemCreateEvent) {
                    decisionItemCreate.validate()
                }

                override fun visitDecisionItemDelete(decisionItemDelete: DecisionItemDeleteEvent) {
                    decisionItemDelete.validate()
                }

                override fun visitResponseItemCreate(responseItemCreate: ResponseItemCreateEvent) {
                    responseItemCreate.validate()
                }

                override fun visitResponseCreate(responseCreate: ResponseCreateEvent) {
                    responseCreate.validate()
                }

                override fun visitSessionClose(sessionClose: SessionCloseEvent) {
                    sessionClose.validate()
                }
            }
        )
        // This line is reached only if the nested check returned normally; an exception leaves the
        // flag false.
        validated = true
    }

    // Turns the validation outcome into a Boolean, but catches only OpenAIInvalidDataException.
    // Any other exception from a nested validate propagates to the caller.
    fun isValid(): Boolean =
        try {
            validate()
            // A true result also leaves the event marked as validated, so a later validate call
            // returns immediately.
            true
        } catch (e: OpenAIInvalidDataException) {
            // The exception is dropped here along with its message; calling validate directly
            // surfaces the reason the data was rejected.
            false
        }

    /** Returns a score indicating how many valid values are contained in this object recursively. */
    internal fun validity(): Int =
        accept(
            object : Visitor<Int> {
                // Each variant reports its own nested score and this wrapper adds nothing. A
                // session.start event, for example, scores exactly what its
                // ForkSessionStartEvent's validity returns.
                override fun visitSessionStart(sessionStart: ForkSessionStartEvent) =
                    sessionStart.validity()

                override fun visitSessionUpdate(sessionUpdate: SessionUpdateEvent) =
                    sessionUpdate.validity()

                override fun visitSessionInputAudioAppend(
                    sessionInputAudioAppend: InputAudioAppendEvent
                ) = sessionInputAudioAppend.validity()

                override fun visitSessionInputAudioMute(sessionInputAudioMute: InputAudioMuteEvent) =
                    sessionInputAudioMute.validity()

                override fun visitSessionInputAudioUnmute(
                    sessionInputAudioUnmute: InputAudioUnmuteEvent
                ) = sessionInputAudioUnmute.validity()

                override fun visitSessionOutputAudioFixturePlay(
                    sessionOutputAudioFixturePlay: OutputAudioFixturePlayEvent
                ) = sessionOutputAudioFixturePlay.validity()

                override fun visitSessionInstructionsAppend(
                    sessionInstructionsAppend: InstructionsAppendEvent
                ) = sessionInstructionsAppend.validity()

                override fun visitSessionThinkingAppend(sessionThinkingAppend: ThinkingAppendEvent) =
                    sessionThinkingAppend.validity()

                override fun visitSessionCommentaryAppend(
                    sessionCommentaryAppend: CommentaryAppendEvent
                ) = sessionCommentaryAppend.validity()

                override fun visitDecisionCreate(decisionCreate: DecisionCreateEvent) =
                    decisionCreate.validity()

                override fun visitDecisionItemCreate(decisionItemCreate: DecisionItemCreateEvent) =
                    decisionItemCreate.validity()

                override fun visitDecisionItemDelete(decisionItemDelete: DecisionItemDeleteEvent) =
                    decisionItemDelete.validity()

                override fun visitResponseItemCreate(responseItemCreate: ResponseItemCreateEvent) =
                    responseItemCreate.validity()

                override fun visitResponseCreate(responseCreate: ResponseCreateEvent) =
                    responseCreate.validity()

                override fun visitSessionClose(sessionClose: SessionCloseEvent) =
                    sessionClose.validity()

                // Unlike validate, which throws for such an event, an event with no bound variant
                // yields 0 here.
                override fun unknown(json: JsonValue?) = 0
            }
        )

    // Known variants compare by their typed value alone and ignore `_json`. A deserialized event
    // therefore equals a factory-built one holding an equal variant, even though only the
    // deserialized one carries raw JSON.
    override fun equals(other: Any?): Boolean {
        // Reference equality skips the fifteen field comparisons.
        if (this === other) {
            return true
        }

        // Events without a known variant are compared by their raw JSON.
        return other is ForkClientEvent &&
            sessionStart == other.sessionStart &&
            sessionUpdate == other.sessionUpdate &&
            sessionInputAudioAppend == other.sessionInputAudioAppend &&
            sessionInputAudioMute == other.sessionInputAudioMute &&
            sessionInputAudioUnmute == other.sessionInputAudioUnmute &&
            sessionOutputAudioFixturePlay == other.sessionOutputAudioFixturePlay &&
            sessionInstructionsAppend == other.sessionInstructionsAppend &&
            sessionThinkingAppend == other.sessionThinkingAppend &&
            sessionCommentaryAppend == other.sessionCommentaryAppend &&
            decisionCreate == other.decisionCreate &&
            decisionItemCreate == other.decisionItemCreate &&
            decisionItemDelete == other.decisionItemDelete &&
            responseItemCreate == other.responseItemCreate &&
            responseCreate == other.responseCreate &&
            sessionClose == other.sessionClose &&
            (sessionStart != null ||
                sessionUpdate != null ||
                sessionInputAudioAppend != null ||
                sessionInputAudioMute != null ||
                sessionInputAudioUnmute != null ||
                sessionOutputAudioFixturePlay != null ||
                sessionInstructionsAppend != null ||
                sessionThinkingAppend != null ||
                sessionCommentaryAppend != null ||
                decisionCreate != null ||
                decisionItemCreate != null ||
                decisionItemDelete != null ||
                responseItemCreate != null ||
                responseCreate != null ||
                sessionClose != null ||
                _json == other._json)
    }

    // Mirrors equals: raw JSON enters the hash only when no variant is set, so equal events hash
    // alike even when only one of them carries `_json`.
    override fun hashCode(): Int {
        // Tests the same fifteen fields that equals uses to decide whether the raw JSON must be
        // compared.
        if (
            sessionStart == null &&
                sessionUpdate == null &&
                sessionInputAudioAppend == null &&
                sessionInputAudioMute == null &&
                sessionInputAudioUnmute == null &&
                sessionOutputAudioFixturePlay == null &&
                sessionInstructionsAppend == null &&
                sessionThinkingAppend == null &&
                sessionCommentaryAppend == null &&
                decisionCreate == null &&
                decisionItemCreate == null &&
                decisionItemDelete == null &&
                responseItemCreate == null &&
                responseCreate == null &&
                sessionClose == null
        ) {
            // Events with no variant hash by their raw JSON alone, which matches the fallback
            // comparison in equals.
            return Objects.hash(_json)
        }

        // `_json` is left out here, so a deserialized event and a factory-built event with an
        // equal variant hash identically.
        return Objects.hash(
            sessionStart,
            sessionUpdate,
            sessionInputAudioAppend,
            sessionInputAudioMute,
            sessionInputAudioUnmute,
            sessionOutputAudioFixturePlay,
            sessionInstructionsAppend,
            sessionThinkingAppend,
            sessionCommentaryAppend,
            decisionCreate,
            decisionItemCreate,
            decisionItemDelete,
            responseItemCreate,
            responseCreate,
            sessionClose,
        )
    }

    // Names the first variant that is set, using the same order as accept. An event with only raw
    // JSON prints it under `_unknown`, and one with neither throws IllegalStateException.
    override fun toString(): String =
        when {
            // The variant's own toString supplies the detail, so this output shows only what that
            // type's toString shows.
            sessionStart != null -> "ForkClientEvent{sessionStart=$sessionStart}"
            sessionUpdate != null -> "ForkClientEvent{sessionUpdate=$sessionUpdate}"
            sessionInputAudioAppend != null ->
                "ForkClientEvent{sessionInputAudioAppend=$sessionInputAudioAppend}"
            sessionInputAudioMute != null ->
                "ForkClientEvent{sessionInputAudioMute=$sessionInputAudioMute}"
            sessionInputAudioUnmute != null ->
                "ForkClientEvent{sessionInputAudioUnmute=$sessionInputAudioUnmute}"
            sessionOutputAudioFixturePlay != null ->
                "ForkClientEvent{sessionOutputAudioFixturePlay=$sessionOutputAudioFixturePlay}"
            sessionInstructionsAppend != null ->
                "ForkClientEvent{sessionInstructionsAppend=$sessionInstructionsAppend}"
            sessionThinkingAppend != null ->
                "ForkClientEvent{sessionThinkingAppend=$sessionThinkingAppend}"
            sessionCommentaryAppend != null ->
                "ForkClientEvent{sessionCommentaryAppend=$sessionCommentaryAppend}"
            decisionCreate != null -> "ForkClientEvent{decisionCreate=$decisionCreate}"
            decisionItemCreate != null -> "ForkClientEvent{decisionItemCreate=$decisionItemCreate}"
            decisionItemDelete != null -> "ForkClientEvent{decisionItemDelete=$decisionItemDelete}"
            responseItemCreate != null -> "ForkClientEvent{responseItemCreate=$responseItemCreate}"
            responseCreate != null -> "ForkClientEvent{responseCreate=$responseCreate}"
            sessionClose != null -> "ForkClientEvent{sessionClose=$sessionClose}"
            // Deserialized events that did not bind to a variant land here, because the
            // Deserializer passes `_json` in every branch.
            _json != null -> "ForkClientEvent{_unknown=$_json}"
            else -> throw IllegalStateException("Invalid ForkClientEvent")
        }

    // Each factory sets exactly one variant and leaves `_json` null. Such events serialize from
    // the typed object and report an empty `_json()`.
    companion object {

        @JvmStatic
        fun ofSessionStart(sessionStart: ForkSessionStartEvent) =
            ForkClientEvent(sessionStart = sessionStart)

        @JvmStatic
        fun ofSessionUpdate(sessionUpdate: SessionUpdateEvent) =
            ForkClientEvent(sessionUpdate = sessionUpdate)

        @JvmStatic
        fun ofSessionInputAudioAppend(sessionInputAudioAppend: InputAudioAppendEvent) =
            ForkClientEvent(sessionInputAudioAppend = sessionInputAudioAppend)

        @JvmStatic
        fun ofSessionInputAudioMute(sessionInputAudioMute: InputAudioMuteEvent) =
            ForkClientEvent(sessionInputAudioMute = sessionInputAudioMute)

        @JvmStatic
        fun ofSessionInputAudioUnmute(sessionInputAudioUnmute: InputAudioUnmuteEvent) =
            ForkClientEvent(sessionInputAudioUnmute = sessionInputAudioUnmute)

        @JvmStatic
        fun ofSessionOutputAudioFixturePlay(sessionOutputAudioFixturePlay: OutputAudioFixturePlayEvent) =
            ForkClientEvent(sessionOutputAudioFixturePlay = sessionOutputAudioFixturePlay)

        @JvmStatic
        fun ofSessionInstructionsAppend(sessionInstructionsAppend: InstructionsAppendEvent) =
            ForkClientEvent(sessionInstructionsAppend = sessionInstructionsAppend)

        @JvmStatic
        fun ofSessionThinkingAppend(sessionThinkingAppend: ThinkingAppendEvent) =
            ForkClientEvent(sessionThinkingAppend = sessionThinkingAppend)

        @JvmStatic
        fun ofSessionCommentaryAppend(sessionCommentaryAppend: CommentaryAppendEvent) =
            ForkClientEvent(sessionCommentaryAppend = sessionCommentaryAppend)

        @JvmStatic
        fun ofDecisionCreate(decisionCreate: DecisionCreateEvent) =
            ForkClientEvent(decisionCreate = decisionCreate)

        @JvmStatic
        fun ofDecisionItemCreate(decisionItemCreate: DecisionItemCreateEvent) =
            ForkClientEvent(decisionItemCreate = decisionItemCreate)

        @JvmStatic
        fun ofDecisionItemDelete(decisionItemDelete: DecisionItemDeleteEvent) =
            ForkClientEvent(decisionItemDelete = decisionItemDelete)

        @JvmStatic
        fun ofResponseItemCreate(responseItemCreate: ResponseItemCreateEvent) =
            ForkClientEvent(responseItemCreate = responseItemCreate)

        @JvmStatic
        fun ofResponseCreate(responseCreate: ResponseCreateEvent) =
            ForkClientEvent(responseCreate = responseCreate)

        /**
         * Like the other factories, this one takes a non-null Kotlin parameter, so a factory-built
         * event always has a variant set.
         */
        @JvmStatic
        fun ofSessionClose(sessionClose: SessionCloseEvent) = ForkClientEvent(sessionClose = sessionClose)
    }

    /**
     * An interface that defines how to map each variant of [ForkClientEvent] to a value of type
     * [T].
     */
    interface Visitor<out T> {

        /**
         * Every visit method defaults to turning its variant into a JsonValue and calling unknown.
         * A visitor that overrides only unknown therefore receives every event as JSON, and one
         * that overrides nothing throws for every event.
         */
        fun visitSessionStart(sessionStart: ForkSessionStartEvent): T =
            unknown(JsonValue.from(sessionStart))

        fun visitSessionUpdate(sessionUpdate: SessionUpdateEvent): T =
            unknown(JsonValue.from(sessionUpdate))

        fun visitSessionInputAudioAppend(sessionInputAudioAppend: InputAudioAppendEvent): T =
            unknown(JsonValue.from(sessionInputAudioAppend))

        fun visitSessionInputAudioMute(sessionInputAudioMute: InputAudioMuteEvent): T =
            unknown(JsonValue.from(sessionInputAudioMute))

        fun visitSessionInputAudioUnmute(sessionInputAudioUnmute: InputAudioUnmuteEvent): T =
            unknown(JsonValue.from(sessionInputAudioUnmute))

        fun visitSessionOutputAudioFixturePlay(
            sessionOutputAudioFixturePlay: OutputAudioFixturePlayEvent
        ): T = unknown(JsonValue.from(sessionOutputAudioFixturePlay))

        fun visitSessionInstructionsAppend(sessionInstructionsAppend: InstructionsAppendEvent): T =
            unknown(JsonValue.from(sessionInstructionsAppend))

        fun visitSessionThinkingAppend(sessionThinkingAppend: ThinkingAppendEvent): T =
            unknown(JsonValue.from(sessionThinkingAppend))

        fun visitSessionCommentaryAppend(sessionCommentaryAppend: CommentaryAppendEvent): T =
            unknown(JsonValue.from(sessionCommentaryAppend))

        fun visitDecisionCreate(decisionCreate: DecisionCreateEvent): T =
            unknown(JsonValue.from(decisionCreate))

        fun visitDecisionItemCreate(decisionItemCreate: DecisionItemCreateEvent): T =
            unknown(JsonValue.from(decisionItemCreate))

        fun visitDecisionItemDelete(decisionItemDelete: DecisionItemDeleteEvent): T =
            unknown(JsonValue.from(decisionItemDelete))

        fun visitResponseItemCreate(responseItemCreate: ResponseItemCreateEvent): T =
            unknown(JsonValue.from(responseItemCreate))

        fun visitResponseCreate(responseCreate: ResponseCreateEvent): T =
            unknown(JsonValue.from(responseCreate))

        fun visitSessionClose(sessionClose: SessionCloseEvent): T =
            unknown(JsonValue.from(sessionClose))

        /** Maps an unknown variant of [ForkClientEvent] to a value of type [T]. */
        fun unknown(json: JsonValue?): T {
            // This default handles events with no variant, and, through the defaults above, any
            // variant a visitor leaves unhandled. validate depends on this throw to reject events
            // that carry only raw JSON.
            throw OpenAIInvalidDataException("Unknown ForkClientEvent")
        }
    }

    // Binds incoming JSON by reading the `type` discriminator first instead of trying every
    // variant, so each node gets at most one typed bind attempt.
    internal class Deserializer :
        BaseDeserializer<ForkClientEvent>(ForkClientEvent::class) {

        /**
         * No path below throws for an unrecognised type or a failed bind; each one returns a
         * ForkClientEvent and leaves rejection to validate.
         */
        override fun ObjectCodec.deserialize(node: JsonNode): ForkClientEvent {
            // The whole node is kept as `_json` in every branch, including successful binds.
            // equals, hashCode and the Serializer fall back to it whenever no variant is set.
            val json = JsonValue.fromJsonNode(node)
            // If the node yields no object, no `type` key, or a `type` that is not a string, the
            // result is null. A null type matches no branch below and falls through to the
            // raw-JSON-only result.
            val type = json.asObject().getOrNull()?.get("type")?.asString()?.getOrNull()

            // Matching is exact string equality, so a differently cased type such as
            // `Session.Close` matches nothing and becomes unknown.
            when (type) {
                "session.start" -> {
                    // If binding to ForkSessionStartEvent yields null, the event is still returned
                    // with only raw JSON. A malformed known event is thus kept instead of being
                    // rejected at parse time, and fails later in validate or in an as-accessor.
                    return tryDeserialize(
                            node,
                            jacksonTypeRef<ForkSessionStartEvent>(),
                        )
                        ?.let { ForkClientEvent(sessionStart = it, _json = json) }
                        ?: ForkClientEvent(_json = json)
                }
                "session.update" -> {
                    return tryDeserialize(
                            node,
                            jacksonTypeRef<SessionUpdateEvent>(),
                        )
                        ?.let { ForkClientEvent(sessionUpdate = it, _json = json) }
                        ?: ForkClientEvent(_json = json)
                }
                "session.input_audio.append" -> {
                    // The audio events follow the same bind-or-keep-raw pattern. A failed bind for
                    // session.input_audio.append produces an event whose isSessionInputAudioAppend
                    // is false.
                    return tryDeserialize(
                            node,
                            jacksonTypeRef<InputAudioAppendEvent>(),
                        )
                        ?.let { ForkClientEvent(sessionInputAudioAppend = it, _json = json) }
                        ?: ForkClientEvent(_json = json)
                }
                "session.input_audio.mute" -> {
                    return tryDeserialize(
                            node,
                            jacksonTypeRef<InputAudioMuteEvent>(),
                        )
                        ?.let { ForkClientEvent(sessionInputAudioMute = it, _json = json) }
                        ?: ForkClientEvent(_json = json)
                }
                "session.input_audio.unmute" -> {
                    return tryDeserialize(
                            node,
                            jacksonTypeRef<InputAudioUnmuteEvent>(),
                        )
                        ?.let { ForkClientEvent(sessionInputAudioUnmute = it, _json = json) }
                        ?: ForkClientEvent(_json = json)
                }
                "session.output_audio.fixture.play" -> {
                    return tryDeserialize(
                            node,
                            jacksonTypeRef<OutputAudioFixturePlayEvent>(),
                        )
                        ?.let { ForkClientEvent(sessionOutputAudioFixturePlay = it, _json = json) }
                        ?: ForkClientEvent(_json = json)
                }
                "session.instructions.append" -> {
                    return tryDeserialize(
                            node,
                            jacksonTypeRef<InstructionsAppendEvent>(),
                        )
                        ?.let { ForkClientEvent(sessionInstructionsAppend = it, _json = json) }
                        ?: ForkClientEvent(_json = json)
                }
                "session.thinking.append" -> {
                    return tryDeserialize(
                            node,
                            jacksonTypeRef<ThinkingAppendEvent>(),
                        )
                        ?.let { ForkClientEvent(sessionThinkingAppend = it, _json = json) }
                        ?: ForkClientEvent(_json = json)
                }
                "session.commentary.append" -> {
                    return tryDeserialize(
                            node,
                            jacksonTypeRef<CommentaryAppendEvent>(),
                        )
                        ?.let { ForkClientEvent(sessionCommentaryAppend = it, _json = json) }
                        ?: ForkClientEvent(_json = json)
                }
                "decision.create" -> {
                    // decision.create, like every branch here, pairs the bound variant with the
                    // same `json` captured above.
                    return tryDeserialize(
                            node,
                            jacksonTypeRef<DecisionCreateEvent>(),
                        )
                        ?.let { ForkClientEvent(decisionCreate = it, _json = json) }
                        ?: ForkClientEvent(_json = json)
                }
                "decision.item.create" -> {
                    return tryDeserialize(
                            node,
                            jacksonTypeRef<DecisionItemCreateEvent>(),
                        )
                        ?.let { ForkClientEvent(decisionItemCreate = it, _json = json) }
                        ?: ForkClientEvent(_json = json)
                }
                "decision.item.delete" -> {
                    return tryDeserialize(
                            node,
                            jacksonTypeRef<DecisionItemDeleteEvent>(),
                        )
                        ?.let { ForkClientEvent(decisionItemDelete = it, _json = json) }
                        ?: ForkClientEvent(_json = json)
                }
                "response.item.create" -> {
                    return tryDeserialize(
                            node,
                            jacksonTypeRef<ResponseItemCreateEvent>(),
                        )
                        ?.let { ForkClientEvent(responseItemCreate = it, _json = json) }
                        ?: ForkClientEvent(_json = json)
                }
                "response.create" -> {
                    return tryDeserialize(
                            node,
                            jacksonTypeRef<ResponseCreateEvent>(),
                        )
                        ?.let { ForkClientEvent(responseCreate = it, _json = json) }
                        ?: ForkClientEvent(_json = json)
                }
                "session.close" -> {
                    // This is the last listed type. Any other `type` string, such as
                    // `session.open`, reaches the fallback below.
                    return tryDeserialize(
                            node,
                            jacksonTypeRef<SessionCloseEvent>(),
                        )
                        ?.let { ForkClientEvent(sessionClose = it, _json = json) }
                        ?: ForkClientEvent(_json = json)
                }
            }

            // For an unrecognised or absent type, the event keeps only raw JSON. All is-checks are
            // then false, accept goes to unknown, and validity scores it 0.
            return ForkClientEvent(_json = json)
        }
    }

    // Writes a single JSON value with no wrapper, so the output has the same shape as the chosen
    // variant's own serialization.
    internal class Serializer :
        BaseSerializer<ForkClientEvent>(ForkClientEvent::class) {

        @Throws(IOException::class)
        override fun serialize(
            value: ForkClientEvent,
            generator: JsonGenerator,
            provider: SerializerProvider,
        ) {
            // The typed variant is preferred over `_json` even when both are set. A deserialized
            // known event is therefore written from its bound object rather than echoed from the
            // input node.
            when {
                value.sessionStart != null -> generator.writeObject(value.sessionStart)
                value.sessionUpdate != null -> generator.writeObject(value.sessionUpdate)
                value.sessionInputAudioAppend != null ->
                    generator.writeObject(value.sessionInputAudioAppend)
                value.sessionInputAudioMute != null ->
                    generator.writeObject(value.sessionInputAudioMute)
                value.sessionInputAudioUnmute != null ->
                    generator.writeObject(value.sessionInputAudioUnmute)
                value.sessionOutputAudioFixturePlay != null ->
                    generator.writeObject(value.sessionOutputAudioFixturePlay)
                value.sessionInstructionsAppend != null ->
                    generator.writeObject(value.sessionInstructionsAppend)
                value.sessionThinkingAppend != null ->
                    generator.writeObject(value.sessionThinkingAppend)
                value.sessionCommentaryAppend != null ->
                    generator.writeObject(value.sessionCommentaryAppend)
                value.decisionCreate != null -> generator.writeObject(value.decisionCreate)
                value.decisionItemCreate != null -> generator.writeObject(value.decisionItemCreate)
                value.decisionItemDelete != null -> generator.writeObject(value.decisionItemDelete)
                value.responseItemCreate != null -> generator.writeObject(value.responseItemCreate)
                value.responseCreate != null -> generator.writeObject(value.responseCreate)
                value.sessionClose != null -> generator.writeObject(value.sessionClose)
                // Only events with no variant reach this branch, and they are written back as the
                // raw JSON they were read from.
                value._json != null -> generator.writeObject(value._json)
                else -> throw IllegalStateException("Invalid ForkClientEvent")
            }
        }
    }
}
