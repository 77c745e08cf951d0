package features

/**
 * Features an environment needs an entitlement for.
 */
enum class Entitlement {
    /**
     * The declaration order fixes each entry's ordinal.
     */
    PRUNING_WINDOW_OPTION,
    INITIAL_METADATA_OPTION,
}
