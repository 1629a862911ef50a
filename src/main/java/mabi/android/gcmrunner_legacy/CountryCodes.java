package mabi.android.gcmrunner_legacy;

import java.util.Collections;
import java.util.List;

/**
 * Country code mapping read by GCMApplication.mapCountryCode: a flat list where each even index
 * holds the replacement and the next odd index the code it replaces. No pair is defined.
 */
final class CountryCodes {
    static final List<String> pairs = Collections.emptyList();
}
