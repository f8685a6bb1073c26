package am.easysale.hub.macossecurity

interface MacOsAuthorizationVerifier {
    /**
     * Returns true when the given external form is authorized.
     */
    fun isAuthorized(externalFormBase64: String): Boolean
}
