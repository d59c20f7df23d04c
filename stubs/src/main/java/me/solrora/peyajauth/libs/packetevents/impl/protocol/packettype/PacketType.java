// Stand-in for PacketEvents' packet types: only the login and play packets that the plugin names.
package me.solrora.peyajauth.libs.packetevents.impl.protocol.packettype;

/**
 * Packet types by state and direction.
 */
public final class PacketType {

    private PacketType() {
    }

    /** Login state. */
    public static final class Login {

        private Login() {
        }

        /** Packets from the client. */
        public enum Client implements PacketTypeCommon {
            LOGIN_START, ENCRYPTION_RESPONSE
        }

        /** Packets from the server. */
        public enum Server implements PacketTypeCommon {
            ENCRYPTION_REQUEST, DISCONNECT
        }
    }

    /** Play state. */
    public static final class Play {

        private Play() {
        }

        /** Packets from the server. */
        public enum Server implements PacketTypeCommon {
            WINDOW_ITEMS, SET_SLOT
        }
    }
}
