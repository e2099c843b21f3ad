// Declares the platform's android.os.Bundle to aidl (Debian's aidl has no framework.aidl) for
// IInAppBillingService.aidl. Generates no code.
package android.os;

parcelable Bundle;
