// Stand-in for the Matter SDK's onboarding-payload module (connectedhomeip, not on Maven Central):
// the kind of an optional element of a setup code.
package matter.onboardingpayload

enum class OptionalQRCodeInfoType {
    TYPE_UNKNOWN,
    TYPE_STRING,
    TYPE_INT32
}
