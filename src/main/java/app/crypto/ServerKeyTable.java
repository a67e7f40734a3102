/*
 * Maps indices 1 to 7 to a server name and a hex public key. PublicKeyStore.getPublicKey falls
 * back to this table when no saved key exists: it looks for the index whose name equals the
 * requested server, and it uses index 2 for an empty name.
 */
package app.crypto;

// Built-in server public keys, indexed like the server names below.
public final class ServerKeyTable {

    public static String getPublicKeyHex(int index) {
        if (index == 1) {
            return "7b8a7b384a32a8564477207e68673ec2676fd3a2931b787804b3c8640b6e7021";
        }
        if (index == 2) {
            return "f81fb18a17436ee149a8e93825fb573400d91ad7058d4876c18abca1de60bd32";
        }
        if (index == 3) {
            return "a796c0100d56da6dc12872eb0d122ec1f94533d65160929c8a73e1527530533c";
        }
        if (index == 4) {
            return "5f12babdb736c486ce9321b577f2f6aea4511935fffd8f01fafecf70ecf15638";
        }
        if (index == 5) {
            return "cea5092b9e213d1491b1eb62d24549a9e126de0d8e29228f1b2b965e8a31722c";
        }
        if (index == 6) {
            return "11c1b8fea3290378d89121e45f7ac9676a7e30d6a13eabf995b22d2c9b024731";
        }
        // Any index outside 1 to 7 reaches throw null, which throws a NullPointerException.
        if (index != 7) {
            throw null;
        }
        return "a78a5ccfa86420a752b0c6d585ef793d22e2242c1b464c4bb156b57d3f0bd769";
    }

    public static String getServerName(int index) {
        if (index == 1) {
            return "test";
        }
        if (index == 2) {
            return "default";
        }
        if (index == 3) {
            return "cdn1";
        }
        if (index == 4) {
            return "cdn2";
        }
        if (index == 5) {
            return "cdn3";
        }
        if (index == 6) {
            return "cdn4";
        }
        if (index != 7) {
            throw null;
        }
        return "cdn5";
    }
}
