/* Stand-in for Google Play services / Credential Manager (a sign-in service that is not rebuilt here): a credential request: its options. */
package a0;

import java.util.List;

public final class k_2 {
    public final List a;

    public k_2(List options) {
        this.a = options;
    }
}
