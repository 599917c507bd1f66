/*
 * Keeps the updater's persistent bookkeeping as one immutable, serializable value: pending
 * version, last result, rollback flag, last good and boot version codes, poisoned versions, and
 * fetch, install and network failure counters with their timestamps. No field is ever reassigned.
 * Every change builds a new instance, either through copy, whose mask picks the old or the new
 * value for each field, or through recordInstallFailure, which builds on copy. The fourteen fields
 * share one index order that presentMask, copy's mask and the serializers array all depend on.
 * Adding or reordering a field therefore means updating all three, plus equals, hashCode and
 * toString.
 */
package app.installer;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.IntCompanionObject;
import kotlin.jvm.internal.StringCompanionObject;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.builtins.BuiltinSerializersKt;

import com.beldeno.player.update.UpdaterStateCompanion;


import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

@kotlinx.serialization.Serializable
public final class UpdaterState {
    /**
     * Field i in declaration order owns bit 1 << i in both masks: pendingVersion is 0x1,
     * poisonedVersions 0x10, installFailures 0x100 and shaMismatchVersionCode 0x2000, so all
     * fourteen bits set is 0x3FFF.
     */
    public final String pendingVersion;
    public final String lastResult;
    public final java.lang.Boolean rolledBack;
    public final java.lang.Integer lastGoodVersionCode;
    public final java.util.List poisonedVersions;
    public final int postUpdateAttempts;
    public final long lastFetchAt;
    public final java.lang.String lastFetchError;
    /**
     * recordInstallFailure keys this map by the version code as a decimal string, such as "42",
     * and stores the number of failures recorded for it as an Integer.
     */
    public final java.util.Map installFailures;
    public final long lastInstallAttemptAt;
    public final java.lang.Integer bootVersionCode;
    public final int networkFailures;
    public final long lastNetworkFailureAt;
    public final java.lang.Integer shaMismatchVersionCode;
    public static final UpdaterStateCompanion Companion = new UpdaterStateCompanion();
    // Child serializers by field index; only the list and the map field need one.
    public static final kotlinx.serialization.KSerializer[] serializers;

    // Deserialization constructor: each bit of presentMask marks a field that was present.
    public UpdaterState(int presentMask, String pendingVersion, String lastResult, Boolean rolledBack,
            Integer lastGoodVersionCode, List poisonedVersions, int postUpdateAttempts, long lastFetchAt,
            String lastFetchError, Map installFailures, long lastInstallAttemptAt, Integer bootVersionCode,
            int networkFailures, long lastNetworkFailureAt, Integer shaMismatchVersionCode) {
        // A clear bit gives the same default the no-arg constructor uses: null for the nullable
        // fields, 0 or 0L for counters and timestamps, and empty list and map for the list and the
        // map. For example, presentMask 0x21 takes only pendingVersion and postUpdateAttempts from
        // the arguments and ignores every other argument, even a non-null one.
        if ((presentMask & 1) == 0) {
            this.pendingVersion = null;
        } else {
            this.pendingVersion = pendingVersion;
        }
        if ((presentMask & 2) == 0) {
            this.lastResult = null;
        } else {
            this.lastResult = lastResult;
        }
        if ((presentMask & 4) == 0) {
            this.rolledBack = null;
        } else {
            this.rolledBack = rolledBack;
        }
        if ((presentMask & 8) == 0) {
            this.lastGoodVersionCode = null;
        } else {
            this.lastGoodVersionCode = lastGoodVersionCode;
        }
        if ((presentMask & 0x10) == 0) {
            this.poisonedVersions = CollectionsKt.emptyList();
        } else {
            this.poisonedVersions = poisonedVersions;
        }
        if ((presentMask & 0x20) == 0) {
            this.postUpdateAttempts = 0;
        } else {
            this.postUpdateAttempts = postUpdateAttempts;
        }
        if ((presentMask & 0x40) == 0) {
            this.lastFetchAt = 0L;
        } else {
            this.lastFetchAt = lastFetchAt;
        }
        if ((presentMask & 0x80) == 0) {
            this.lastFetchError = null;
        } else {
            this.lastFetchError = lastFetchError;
        }
        if ((presentMask & 0x100) == 0) {
            this.installFailures = MapsKt.emptyMap();
        } else {
            this.installFailures = installFailures;
        }
        if ((presentMask & 0x200) == 0) {
            this.lastInstallAttemptAt = 0L;
        } else {
            this.lastInstallAttemptAt = lastInstallAttemptAt;
        }
        if ((presentMask & 0x400) == 0) {
            this.bootVersionCode = null;
        } else {
            this.bootVersionCode = bootVersionCode;
        }
        if ((presentMask & 0x800) == 0) {
            this.networkFailures = 0;
        } else {
            this.networkFailures = networkFailures;
        }
        if ((presentMask & 0x1000) == 0) {
            this.lastNetworkFailureAt = 0L;
        } else {
            this.lastNetworkFailureAt = lastNetworkFailureAt;
        }
        if ((presentMask & 0x2000) == 0) {
            this.shaMismatchVersionCode = null;
            return;
        }
        this.shaMismatchVersionCode = shaMismatchVersionCode;
    }

    /**
     * Stores every argument as given, including the list and map references, with no null checks.
     * hashCode calls poisonedVersions.hashCode() and installFailures.hashCode() directly, so both
     * must be non-null.
     */
    public UpdaterState(
    java.lang.String pendingVersion,
    java.lang.String lastResult,
    java.lang.Boolean rolledBack,
    java.lang.Integer lastGoodVersionCode,
    java.util.List poisonedVersions, int postUpdateAttempts, long lastFetchAt,
    java.lang.String lastFetchError,
    java.util.Map installFailures, long lastInstallAttemptAt,
    java.lang.Integer bootVersionCode, int networkFailures, long lastNetworkFailureAt,
    java.lang.Integer shaMismatchVersionCode) {
        super();
        this.pendingVersion = pendingVersion;
        this.lastResult = lastResult;
        this.rolledBack = rolledBack;
        this.lastGoodVersionCode = lastGoodVersionCode;
        this.poisonedVersions = poisonedVersions;
        this.postUpdateAttempts = postUpdateAttempts;
        this.lastFetchAt = lastFetchAt;
        this.lastFetchError = lastFetchError;
        this.installFailures = installFailures;
        this.lastInstallAttemptAt = lastInstallAttemptAt;
        this.bootVersionCode = bootVersionCode;
        this.networkFailures = networkFailures;
        this.lastNetworkFailureAt = lastNetworkFailureAt;
        this.shaMismatchVersionCode = shaMismatchVersionCode;
    }

    public UpdaterState() {
        // Uses the same defaults as absent fields in the deserializing constructor, so a fresh
        // state matches, field for field, one decoded with presentMask 0.
        this(null, null, null, null, CollectionsKt.emptyList(), 0, 0L, null, MapsKt.emptyMap(), 0L, null, 0, 0L, null);
    }

    // Each set bit of mask keeps the field of state; a clear bit takes the given value.
    public static UpdaterState copy(UpdaterState state, String pendingVersion, String lastResult, Boolean rolledBack,
            Integer lastGoodVersionCode, ArrayList poisonedVersions, int postUpdateAttempts, long lastFetchAt,
            String lastFetchError, Map installFailures, long lastInstallAttemptAt, Integer bootVersionCode,
            int networkFailures, long lastNetworkFailureAt, Integer shaMismatchVersionCode, int mask) {
        // A set bit ignores the argument, so callers pass placeholders such as null or 0 for kept
        // fields. For example, mask 0x3FFF returns a new instance holding every field of state,
        // mask 0 uses every argument, and 0x3FFE replaces only pendingVersion.
        String newPendingVersion = (mask & 1) != 0 ? state.pendingVersion : pendingVersion;
        String newLastResult = (mask & 2) != 0 ? state.lastResult : lastResult;
        Boolean newRolledBack = (mask & 4) != 0 ? state.rolledBack : rolledBack;
        Integer newLastGoodVersionCode = (mask & 8) != 0 ? state.lastGoodVersionCode : lastGoodVersionCode;
        List newPoisonedVersions;
        if ((mask & 0x10) != 0) {
            newPoisonedVersions = state.poisonedVersions;
        } else {
            newPoisonedVersions = poisonedVersions;
        }
        int newPostUpdateAttempts = (mask & 0x20) != 0 ? state.postUpdateAttempts : postUpdateAttempts;
        long newLastFetchAt = (mask & 0x40) != 0 ? state.lastFetchAt : lastFetchAt;
        String newLastFetchError = (mask & 0x80) != 0 ? state.lastFetchError : lastFetchError;
        Map newInstallFailures;
        if ((mask & 0x100) != 0) {
            newInstallFailures = state.installFailures;
        } else {
            newInstallFailures = installFailures;
        }
        long newLastInstallAttemptAt = (mask & 0x200) != 0 ? state.lastInstallAttemptAt : lastInstallAttemptAt;
        Integer newBootVersionCode = (mask & 0x400) != 0 ? state.bootVersionCode : bootVersionCode;
        int newNetworkFailures = (mask & 0x800) != 0 ? state.networkFailures : networkFailures;
        long newLastNetworkFailureAt = (mask & 0x1000) != 0 ? state.lastNetworkFailureAt : lastNetworkFailureAt;
        Integer newShaMismatchVersionCode = (mask & 0x2000) != 0 ? state.shaMismatchVersionCode
                : shaMismatchVersionCode;
        return new UpdaterState(newPendingVersion, newLastResult, newRolledBack, newLastGoodVersionCode,
                newPoisonedVersions, newPostUpdateAttempts, newLastFetchAt, newLastFetchError, newInstallFailures,
                newLastInstallAttemptAt, newBootVersionCode, newNetworkFailures, newLastNetworkFailureAt,
                newShaMismatchVersionCode);
    }

    /**
     * Adds one to the failure count for versionCode and stamps lastInstallAttemptAt, returning a
     * new state and leaving this one as it was. Example: with {"7"=1, "9"=2} and versionCode 9,
     * the count becomes 3 and the result holds {"7"=1, "9"=3}. The final mask 15615 is 0x3CFF,
     * which is 0x3FFF with bits 0x100 and 0x200 cleared.
     */
    public final UpdaterState recordInstallFailure(int versionCode, long attemptAt) {
        String key = String.valueOf(versionCode);
        String lookupKey = String.valueOf(versionCode);
        Map failures = this.installFailures;
        // A missing key gives null and starts the count at 0, so a version's first failure records
        // 1. Stored values must be Integer, or this cast throws ClassCastException.
        Integer previous = (Integer) failures.get(lookupKey);
        int count;
        if (previous != null) {
            count = previous;
        } else {
            count = 0;
        }
        count++;
        Integer updatedCount = count;
        Map updatedFailures;
        // An empty map is replaced by a single-entry map from Collections.singletonMap, which does
        // not accept puts. Otherwise the entries are copied into a new LinkedHashMap, which keeps
        // their order, so the map this state still refers to is never modified.
        if (failures.isEmpty()) {
            updatedFailures = Collections.singletonMap(key, updatedCount);
        } else {
            AbstractMap copied = new LinkedHashMap<>(failures);
            copied.put(key, updatedCount);
            updatedFailures = copied;
        }
        // 15615 keeps every field except installFailures and lastInstallAttemptAt.
        return copy(this, null, null, null, null, null, 0, 0L, null, updatedFailures, attemptAt, null, 0, 0L, null,
                15615);
    }

    /**
     * Compares all fourteen fields in declaration order and returns false at the first difference:
     * primitives with !=, the others through Intrinsics.areEqual. A new field must be compared here and hashed
     * in hashCode.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UpdaterState)) {
            return false;
        }
        UpdaterState state = (UpdaterState) other;
        String otherPendingVersion = state.pendingVersion;
        if (!Intrinsics.areEqual(this.pendingVersion, otherPendingVersion)) {
            return false;
        }
        if (!Intrinsics.areEqual(lastResult, state.lastResult)) {
            return false;
        }
        if (!Intrinsics.areEqual(rolledBack, state.rolledBack)) {
            return false;
        }
        if (!Intrinsics.areEqual(lastGoodVersionCode, state.lastGoodVersionCode)) {
            return false;
        }
        if (!Intrinsics.areEqual(poisonedVersions, state.poisonedVersions)) {
            return false;
        }
        if (postUpdateAttempts != state.postUpdateAttempts) {
            return false;
        }
        if (lastFetchAt != state.lastFetchAt) {
            return false;
        }
        if (!Intrinsics.areEqual(lastFetchError, state.lastFetchError)) {
            return false;
        }
        if (!Intrinsics.areEqual(installFailures, state.installFailures)) {
            return false;
        }
        if (lastInstallAttemptAt != state.lastInstallAttemptAt) {
            return false;
        }
        if (!Intrinsics.areEqual(bootVersionCode, state.bootVersionCode)) {
            return false;
        }
        if (networkFailures != state.networkFailures) {
            return false;
        }
        if (lastNetworkFailureAt != state.lastNetworkFailureAt) {
            return false;
        }
        if (!Intrinsics.areEqual(shaMismatchVersionCode, state.shaMismatchVersionCode)) {
            return false;
        }
        return true;
    }

    /**
     * Folds the fields in the same order as equals, multiplying by 31 after each one. A null field
     * adds 0, and the last field is added with no final multiply. The int arithmetic wraps on
     * overflow.
     */
    @Override
    public final int hashCode() {
        int nullHash = 0;
        String pendingVersion = this.pendingVersion;
        int result = (pendingVersion == null ? 0 : pendingVersion.hashCode()) * 31;
        String lastResult = this.lastResult;
        result = (result + (lastResult == null ? 0 : lastResult.hashCode())) * 31;
        Boolean rolledBack = this.rolledBack;
        result = (result + (rolledBack == null ? 0 : rolledBack.hashCode())) * 31;
        Integer lastGoodVersionCode = this.lastGoodVersionCode;
        result = (result + (lastGoodVersionCode == null ? 0 : lastGoodVersionCode.hashCode())) * 31;
        result = (poisonedVersions.hashCode() + result) * 31;
        result = (Integer.hashCode(postUpdateAttempts) + result) * 31;
        result = (Long.hashCode(lastFetchAt) + result) * 31;
        String lastFetchError = this.lastFetchError;
        result = (result + (lastFetchError == null ? 0 : lastFetchError.hashCode())) * 31;
        result = (this.installFailures.hashCode() + result) * 31;
        result = (Long.hashCode(lastInstallAttemptAt) + result) * 31;
        Integer bootVersionCode = this.bootVersionCode;
        result = (result + (bootVersionCode == null ? 0 : bootVersionCode.hashCode())) * 31;
        result = (Integer.hashCode(networkFailures) + result) * 31;
        result = (Long.hashCode(lastNetworkFailureAt) + result) * 31;
        Integer shaMismatchVersionCode = this.shaMismatchVersionCode;
        return result + (shaMismatchVersionCode != null ? shaMismatchVersionCode.hashCode() : nullHash);
    }

    /**
     * Prints every field in declaration order. The list and map use their own toString, and null
     * fields appear as "null".
     */
    @Override
    public final String toString() {
        return "UpdaterState(pendingVersion=" + pendingVersion + ", lastResult=" + lastResult + ", rolledBack="
                + rolledBack + ", lastGoodVersionCode=" + lastGoodVersionCode + ", poisonedVersions="
                + poisonedVersions + ", postUpdateAttempts=" + postUpdateAttempts + ", lastFetchAt=" + lastFetchAt
                + ", lastFetchError=" + lastFetchError + ", installFailures=" + installFailures
                + ", lastInstallAttemptAt=" + lastInstallAttemptAt + ", bootVersionCode=" + bootVersionCode
                + ", networkFailures=" + networkFailures + ", lastNetworkFailureAt=" + lastNetworkFailureAt
                + ", shaMismatchVersionCode=" + shaMismatchVersionCode + ")";
    }

    static {
        // The single Int serializer is passed into both child serializers. Their positions, 4 and
        // 8, line up with poisonedVersions and installFailures, and the array must keep fourteen
        // entries in field order.
        KSerializer valueSerializer = BuiltinSerializersKt.serializer(IntCompanionObject.INSTANCE);
        serializers = new kotlinx.serialization.KSerializer[]{null, null, null, null, BuiltinSerializersKt.ListSerializer(valueSerializer),
                null, null, null, BuiltinSerializersKt.MapSerializer(BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE), valueSerializer), null, null, null, null, null};
    }
}
