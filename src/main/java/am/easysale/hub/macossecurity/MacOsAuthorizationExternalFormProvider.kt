package am.easysale.hub.macossecurity

interface MacOsAuthorizationExternalFormProvider {
    /**
     * Returns an Authorization Services external form encoded as base64.
     */
    fun externalFormBase64(): String
}
