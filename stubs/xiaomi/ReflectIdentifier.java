// Stand-in for the Xiaomi OAID helper (outside code, a phone maker's system class reached by reflection). Called
// members only: the maker's id provider class is not on this device, so all three stay null and no id is read.
package xiaomi;

import java.lang.reflect.Method;

public final class ReflectIdentifier {
    public static Class<?> providerClass;
    public static Object idProvider;
    public static Method getOaidMethod;
}
