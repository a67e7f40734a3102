/*
 * Resolves host names from an in-memory DNS cache filled by update events. The cache maps each
 * host to a map from DnsRecordType to that type's list of DnsIpModel. The constructor registers a
 * listener that replaces a type's list on each update, then seeds the map from the shared
 * DnsManager cache. lookup returns the host itself when it is already an IPv4 or IPv6 literal.
 * Otherwise it merges the models of every type, drops expired ones unless allowExpired is set,
 * asks DnsManager to prefetch the host, and returns the distinct IPs or null.
 */
package app.dns;

import app.bus.EventBus;
import app.dns2.DnsManager;
import app.dns5.DnsIpModel;
import app.dnsapi.DnsApi;
import app.dnsproto.DnsRecordType;
import app.model.ModelHolder;
import app.netutil.Ipv4Utils;

import log2.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class DnsResolver extends DnsServiceBase {

  /**
   * Keyed by host; each value is a HashMap from DnsRecordType to a List of DnsIpModel.
   */
  public final ConcurrentHashMap dnsCache = new ConcurrentHashMap();

  @Override
  public final String[] lookup(final String host) {

    // A non-null result means host is an IPv4 literal, which skips straight to returning it
    // unchanged.
    if (Ipv4Utils.toBytes(host) == null) {
      byte[] ipBytes;
      // Try to parse the host as an IPv6 literal; ipBytes stays null when it is not one.
      parsed:
      {
        invalid:
        {
          // A host shorter than two characters is never treated as an IPv6 literal and goes to the
          // cache instead.
          if (host.length() >= 2) {
            char[] chars = host.toCharArray();
            ipBytes = new byte[16];
            int end = chars.length;
            // A zone suffix after % is excluded by moving end. A host ending in % is rejected
            // because its zone would be empty.
            int percentIndex = host.indexOf("%");
            if (percentIndex != end - 1) {
              if (percentIndex != -1) {
                end = percentIndex;
              }
              int index;
              // A leading colon is allowed only as part of a leading ::. Starting at index 1 makes
              // the second colon register as the compression marker.
              if (chars[0] == ':') {
                if (chars[1] != ':') {
                  break invalid;
                }
                index = 1;
              } else {
                index = 0;
              }
              // numberValue holds the current group and hasDigits says whether it has any digits
              // yet. ipIdx is the next byte to write, and compressIdx is the byte position where
              // :: appeared, or -1.
              int numberValue = 0;
              boolean hasDigits = false;
              int ipIdx = 0;
              int compressIdx = -1;
              int groupStart = index;
              while (true) {
                if (index < end) {
                  int next = index + 1;
                  char ch = chars[index];
                  int digit = Character.digit(ch, 16);
                  if (digit != -1) {
                    // Each hex digit shifts the group left by four bits, so a fifth significant
                    // digit pushes it past 65535 and rejects the host. Every break in this loop
                    // likewise rejects the host.
                    numberValue = numberValue << 4 | digit;
                    if (numberValue > 65535) {
                      break;
                    }
                    index = next;
                    hasDigits = true;
                    continue;
                  }
                  if (ch == ':') {
                    // A colon with no digits before it marks ::, and a second :: is rejected.
                    if (!hasDigits) {
                      if (compressIdx != -1) {
                        break;
                      }
                      index = next;
                      groupStart = index;
                      compressIdx = ipIdx;
                      continue;
                    }
                    // A trailing single colon, or a group with no room left, is rejected.
                    // Otherwise the group is stored big-endian, so ff01 becomes byte 0xff and then
                    // 0x01.
                    if (next == end || ipIdx + 2 > 16) {
                      break;
                    }
                    ipBytes[ipIdx++] = (byte) (numberValue >> 8 & 255);
                    ipBytes[ipIdx++] = (byte) (numberValue & 255);
                    index = next;
                    groupStart = index;
                    numberValue = 0;
                    hasDigits = false;
                    continue;
                  }
                  // Any character other than a hex digit, colon or dot is rejected. A dot means
                  // the text from groupStart onward is a dotted IPv4 tail, which needs four free
                  // bytes.
                  if (ch != '.' || ipIdx + 4 > 16) {
                    break;
                  }
                  // Embedded IPv4 suffix
                  String substring = host.substring(groupStart, end);
                  int dotIndex = 0;
                  int dotCount = 0;
                  while (true) {
                    dotIndex = substring.indexOf(46, dotIndex);
                    if (dotIndex == -1) {
                      break;
                    }
                    dotCount++;
                    dotIndex++;
                  }
                  // Exactly three dots are required, so a tail such as 1.2.3 is rejected before
                  // the IPv4 parse.
                  if (dotCount != 3) {
                    break;
                  }
                  byte[] ipv4Bytes = Ipv4Utils.toBytes(substring);
                  if (ipv4Bytes == null) {
                    break;
                  }
                  for (int i = 0; i < 4; i++) {
                    ipBytes[ipIdx++] = ipv4Bytes[i];
                  }
                  // The IPv4 tail consumes the rest of the text, so control skips past the digit
                  // handling and finishes the address below.
                  hasDigits = false;
                }
                // Flushes the final group, which has no colon after it.
                if (hasDigits) {
                  if (ipIdx + 2 > 16) {
                    break;
                  }
                  ipBytes[ipIdx++] = (byte) (numberValue >> 8 & 255);
                  ipBytes[ipIdx++] = (byte) (numberValue & 255);
                }
                // With ::, the bytes written after compressIdx move to the end of the array and
                // the gap is zero-filled; copying from the highest index down keeps unread source
                // bytes intact. For example, 1::2 writes 00 01 and 00 02 with compressIdx 2 and
                // ipIdx 4, and 00 02 moves to indices 14 and 15. A :: that still leaves all 16
                // bytes filled is rejected, and without :: exactly 16 bytes are required.
                if (compressIdx != -1) {
                  int shiftLen = ipIdx - compressIdx;
                  if (ipIdx == 16) {
                    break;
                  }
                  for (int i = 1; i <= shiftLen; i++) {
                    int from = compressIdx + shiftLen - i;
                    ipBytes[16 - i] = ipBytes[from];
                    ipBytes[from] = 0;
                  }
                } else if (ipIdx != 16) {
                  break;
                }
                // IPv4-mapped address: keep only the last four bytes
                byte[] mappedIpv4Bytes;
                if (ipBytes[0] == 0 && ipBytes[1] == 0 && ipBytes[2] == 0 && ipBytes[3] == 0
                    && ipBytes[4] == 0 && ipBytes[5] == 0 && ipBytes[6] == 0 && ipBytes[7] == 0
                    && ipBytes[8] == 0 && ipBytes[9] == 0 && ipBytes[10] == -1 && ipBytes[11] == -1) {
                  mappedIpv4Bytes = new byte[4];
                  System.arraycopy(ipBytes, 12, mappedIpv4Bytes, 0, 4);
                } else {
                  mappedIpv4Bytes = null;
                }
                if (mappedIpv4Bytes != null) {
                  ipBytes = mappedIpv4Bytes;
                }
                // Skips the null assignment below, so a parsed host is returned as a literal.
                break parsed;
              }
            }
          }
        }
        // Every rejecting break ends up here, sending the host to the cache lookup.
        ipBytes = null;
      }

      if (ipBytes == null) {
        List list;
        // The models of every record type for this host are merged into one list.
        Map map = (Map) this.dnsCache.get(host);
        if (map == null || map.isEmpty()) {
          list = null;
        } else {
          list = new ArrayList();
          for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            if (entry == null) {
              continue;
            }
            List<DnsIpModel> models = (List) entry.getValue();
            if (models == null || models.isEmpty()) {
              continue;
            }

            list.addAll(models);
          }
        }

        HashSet ips;
        if (list != null && !list.isEmpty()) {
          try {
            // Sorts by serverType priority; if sorting throws, the failure is logged and the
            // unsorted list is used.
            Collections.sort(list, IpModelComparator.INSTANCE);
          } catch (Throwable th) {
            Logger.info("DefaultDnsServiceImpl", "sort dnsIpModels fail", th);
          }
          // The set collapses an IP that appears under several record types or servers into one
          // entry.
          ips = new LinkedHashSet(list.size());
          for (DnsIpModel dnsIpModel : (ArrayList<DnsIpModel>) list) {
            if (dnsIpModel != null) {
              if (!this.allowExpired) {
                // Drops a model once the current time is past expireTime, so an expireTime equal
                // to now is still kept.
                if (System.currentTimeMillis() - dnsIpModel.expireTime > 0) {
                  continue;
                }
              }
              ips.add(dnsIpModel.ip);
            }
          }
        } else {
          ips = null;
        }

        // Creates the shared DnsManager on first use, locking on DnsApi.class as loadCache does,
        // so both paths together create at most one.
        if (DnsCacheHolder.cache == null) {
          synchronized (DnsApi.class) {
            if (DnsCacheHolder.cache == null) {
              DnsCacheHolder.cache = new DnsManager();
            }
          }
        }

        // Prefetch is requested on every cache lookup, whether or not usable IPs were found.
        DnsCacheHolder.cache.prefetch(host);

        String[] addresses;
        // Null rather than an empty array signals that no usable IP exists.
        if (ips == null || ips.isEmpty()) {
          addresses = null;
        } else {
          addresses = (String[]) ips.toArray(new String[ips.size()]);
        }
        return addresses;
      }
    }

    // IPv4 and IPv6 literals are returned as given, with no cache lookup.
    return new String[]{host};
  }

  public DnsResolver() {
    // The listener is registered before seeding, so updates delivered from this point on reach
    // dnsCache.
    EventBus.addListener(new DnsListener() {

      @Override
      public final void onUpdate(ModelHolder result) {
        List models = result.items;
        if (models == null) {
          return;
        }

        // An empty list changes nothing, so existing entries for that host and type stay in place.
        if (models.isEmpty()) {

        } else {
          String key = result.key;
          DnsRecordType recordTypeEnum = result.recordType;

          List<DnsIpModel> dnsIpModels = result.items;

          if (dnsIpModels == null || dnsIpModels.isEmpty()) {
            return;
          } else {
            // Creates the host's type map on its first update. Later updates replace only the list
            // for the incoming record type and leave the other types alone.
            Map typeValueMap = (Map) dnsCache.get(key);
            if (typeValueMap == null) {
              typeValueMap = new HashMap();
            } else {
              typeValueMap = new HashMap(typeValueMap);
            }

            typeValueMap.put(recordTypeEnum, dnsIpModels);
            dnsCache.put(key, typeValueMap);
          }
        }

      }
    });

    // loadCache also creates the shared DnsManager if it is missing; a null or empty map adds
    // nothing.
    Map cache = DnsServiceBase.loadCache();
    if (cache != null) {
      if (cache.isEmpty()) {

      } else {
        for (Map.Entry entry : (Set<Map.Entry>) cache.entrySet()) {
          this.dnsCache.putIfAbsent(entry.getKey(), entry.getValue());
        }
      }
    }
  }

}
