// Stand-in for the Matter SDK's onboarding-payload module (connectedhomeip, not on Maven Central):
// how a device in a setup code can be found; the bit is its place in the code's bitmask.
package matter.onboardingpayload

enum class DiscoveryCapability(val bit: Int) {
    SOFT_AP(0),
    BLE(1),
    ON_NETWORK(2)
}
