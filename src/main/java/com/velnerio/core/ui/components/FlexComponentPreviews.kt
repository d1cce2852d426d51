/*
 * Holds a fixed set of composable lambda instances, each built once and kept in its own private
 * field. Every field pairs an integer key with a function reference through
 * composableLambdaInstance, then casts the result to the function type of the content slot it
 * fits. Three-argument entries take a RowScope or ColumnScope receiver, and two-argument entries
 * take none. The fields share no state. Kotlin sets them up top to bottom when the object is first
 * accessed, so their order matters only for that single pass.
 */
package com.velnerio.core.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambda instances used by the component previews; each one is keyed by its
// group key and wraps the preview body declared further down in this object.
object `ComposableSingletons$FlexComponentPreviewsKt` {
    /**
     * The first argument is the group key the composer records for this lambda, and it equals the
     * number in the field's name, so 1260764529 here both names and keys the entry. The false
     * second argument, passed to every entry in this object, turns off the read tracking that
     * would let a later change of the wrapped block invalidate the callers that used it.
     */
    private var `lambda1260764529`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1260764529, false, ::lambda1260764529Lambda0) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Negative keys are ordinary Int values. The backticked field name keeps the minus sign, while
     * the function reference spells it as Minus because a plain identifier cannot hold a hyphen.
     * Generic arguments are erased, so this cast checks only that the instance is a Function3. The
     * RowScope, Composer and Int types are not checked until the referenced function is invoked.
     */
    private var `lambda-922367910`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-922367910, false, ::lambdaMinus922367910Lambda0) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Two-argument entries like this one have no layout receiver. They take only the Composer and
     * an Int of change flags, so they fit a plain composable content parameter rather than a Row
     * or Column content slot.
     */
    private var `lambda-533648614`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-533648614, false, ::lambdaMinus533648614Lambda0) as Function2<Composer, Int, Unit>

    /**
     * ColumnScope entries are invoked with the column's scope as their first argument, which gives
     * the wrapped body access to column-only modifiers such as weight or horizontal align for its
     * children.
     */
    private var `lambda-2050679284`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(-2050679284, false, ::lambdaMinus2050679284Lambda0) as Function3<ColumnScope, Composer, Int, Unit>

    private var `lambda-519019353`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-519019353, false, ::lambdaMinus519019353Lambda0) as Function2<Composer, Int, Unit>

    private var `lambda-1891048195`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(-1891048195, false, ::lambdaMinus1891048195Lambda0) as Function3<ColumnScope, Composer, Int, Unit>

    private var `lambda1913492778`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(1913492778, false, ::lambda1913492778Lambda0) as Function3<ColumnScope, Composer, Int, Unit>

    private var `lambda-789345649`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-789345649, false, ::lambdaMinus789345649Lambda0) as Function2<Composer, Int, Unit>

    private var `lambda181829480`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(181829480, false, ::lambda181829480Lambda0) as Function2<Composer, Int, Unit>

    private var `lambda550707743`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(550707743, false, ::lambda550707743Lambda0) as Function2<Composer, Int, Unit>

    private var `lambda1835770272`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1835770272, false, ::lambda1835770272Lambda0) as Function2<Composer, Int, Unit>

    private var `lambda-609225069`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-609225069, false, ::lambdaMinus609225069Lambda0) as Function2<Composer, Int, Unit>

    private var `lambda-1304722458`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(-1304722458, false, ::lambdaMinus1304722458Lambda0) as Function3<ColumnScope, Composer, Int, Unit>

    private var `lambda1866045977`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(1866045977, false, ::lambda1866045977Lambda0) as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * The three kinds of entry are interleaved rather than grouped, so the declared type, not the
     * position in the object, shows which slot an entry fits. This one takes a RowScope receiver,
     * like the row entries near the top.
     */
    private var `lambda-414082566`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-414082566, false, ::lambdaMinus414082566Lambda0) as Function3<RowScope, Composer, Int, Unit>

    private var `lambda1418299644`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1418299644, false, ::lambda1418299644Lambda0) as Function3<RowScope, Composer, Int, Unit>

    private var `lambda1355623958`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1355623958, false, ::lambda1355623958Lambda0) as Function2<Composer, Int, Unit>

    private var `lambda1152493284`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(1152493284, false, ::lambda1152493284Lambda0) as Function3<ColumnScope, Composer, Int, Unit>

    private var `lambda1070455313`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(1070455313, false, ::lambda1070455313Lambda0) as Function3<ColumnScope, Composer, Int, Unit>

    private var `lambda1289462814`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(1289462814, false, ::lambda1289462814Lambda0) as Function3<ColumnScope, Composer, Int, Unit>

    private var `lambda-622086807`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(-622086807, false, ::lambdaMinus622086807Lambda0) as Function3<ColumnScope, Composer, Int, Unit>

    private var `lambda-1076143226`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(-1076143226, false, ::lambdaMinus1076143226Lambda0) as Function3<ColumnScope, Composer, Int, Unit>

    private var `lambda-1909135245`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(-1909135245, false, ::lambdaMinus1909135245Lambda0) as Function3<ColumnScope, Composer, Int, Unit>

    private var `lambda-588546158`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(-588546158, false, ::lambdaMinus588546158Lambda0) as Function3<ColumnScope, Composer, Int, Unit>

    private var `lambda-886271325`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-886271325, false, ::lambdaMinus886271325Lambda0) as Function2<Composer, Int, Unit>

    private var `lambda770053860`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(770053860, false, ::lambda770053860Lambda0) as Function2<Composer, Int, Unit>

    private var `lambda278537974`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(278537974, false, ::lambda278537974Lambda0) as Function2<Composer, Int, Unit>

    private var `lambda-1729111497`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1729111497, false, ::lambdaMinus1729111497Lambda0) as Function2<Composer, Int, Unit>

    private var `lambda1423036612`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1423036612, false, ::lambda1423036612Lambda0) as Function2<Composer, Int, Unit>

    /**
     * Each key in this object differs from every other, so no two entries share a group identity
     * even where they have the same function type.
     */
    private var `lambda-1589317989`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(-1589317989, false, ::lambdaMinus1589317989Lambda0) as Function3<ColumnScope, Composer, Int, Unit>

    private var `lambda-373658971`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(-373658971, false, ::lambdaMinus373658971Lambda0) as Function3<ColumnScope, Composer, Int, Unit>

    private var `lambda141513052`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(141513052, false, ::lambda141513052Lambda0) as Function3<ColumnScope, Composer, Int, Unit>

    private var `lambda-1632233440`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(-1632233440, false, ::lambdaMinus1632233440Lambda0) as Function3<ColumnScope, Composer, Int, Unit>

    private var `lambda746135166`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(746135166, false, ::lambda746135166Lambda0) as Function3<ColumnScope, Composer, Int, Unit>

    private var `lambda382656369`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(382656369, false, ::lambda382656369Lambda0) as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * This is the last RowScope entry. Like the others, it needs the receiving row scope, so it
     * can only be passed where row content is expected.
     */
    private var `lambda-353348943`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-353348943, false, ::lambdaMinus353348943Lambda0) as Function3<RowScope, Composer, Int, Unit>

    /**
     * When invoked, the instance receives the current Composer and the Int flags from its caller
     * and passes them on to the referenced function. This object does not call any entry itself.
     */
    private var `lambda-1856186470`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1856186470, false, ::lambdaMinus1856186470Lambda0) as Function2<Composer, Int, Unit>

    private var `lambda-1159313968`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1159313968, false, ::lambdaMinus1159313968Lambda0) as Function2<Composer, Int, Unit>

    private var `lambda1578409920`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1578409920, false, ::lambda1578409920Lambda0) as Function2<Composer, Int, Unit>

    private var `lambda792443163`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(792443163, false, ::lambda792443163Lambda0) as Function2<Composer, Int, Unit>

    private var `lambda894179615`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(894179615, false, ::lambda894179615Lambda0) as Function2<Composer, Int, Unit>

    private var `lambda209949310`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(209949310, false, ::lambda209949310Lambda0) as Function2<Composer, Int, Unit>

    /**
     * composableLambdaInstance stores the block without calling it, so building this field runs
     * none of the referenced code. The referenced function runs only when a caller later invokes
     * this instance during composition.
     */
    private var `lambda-908104237`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-908104237, false, ::lambdaMinus908104237Lambda0) as Function2<Composer, Int, Unit>
}
