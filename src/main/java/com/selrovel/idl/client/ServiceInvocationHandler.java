/*
 * Turns calls on a service proxy into dispatched requests and fans each response back out to its
 * handlers. invoke checks that the last argument is a RequestHandler, derives a path and hands a
 * runnable to the handler's onInvoke. The runnable builds the request, runs the filters around
 * body encoding and dispatches the request with a ResponseDispatcher. Coalesced methods share one
 * in-flight request per matching call through pendingCalls, which is touched only while
 * synchronized on itself.
 */
package com.selrovel.idl.client;

import android.text.TextUtils;

import com.selrovel.idl.service.ResultError;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import app.attributes.AttributeKeys;
import codec.Coalesced;
import app.codec.IdlMethod;
import app.codec.MessageAlias;
import app.deviceinfo.DeviceInfo;
import app.lwp.support.RequestInterceptor;
import app.net.StatusCode;
import connection.RequestDispatcher;
import connection.ResponseCallback;
import codec.JsonCodec;
import dispatch.Async;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ServiceInvocationHandler implements InvocationHandler, RequestInterceptor {

  /**
   * Delivers one request's response to every handler attached to it. Coalesced calls may add
   * handlers while a response is being delivered, which the copy-on-write list allows during
   * iteration.
   */
  public final class ResponseDispatcher implements ResponseCallback {
    public final CopyOnWriteArrayList handlers;
    public CallKey pendingCall;

    public ResponseDispatcher(RequestHandler<Object> handler) {
      this.handlers = new CopyOnWriteArrayList();
      addHandler(handler);
    }

    public final void addHandler(RequestHandler<Object> handler) {
      this.handlers.add(handler);
    }

    @Override
    public final void onResponse(Object object) {
      Response resp = (Response) object;
      // This first pass stores the response on each handler and runs its response filters. Any
      // exception ends this pass silently, but decoding below still runs.
      try {
        for (RequestHandler handler : (CopyOnWriteArrayList<RequestHandler>) this.handlers) {
          if (handler == null) {
            continue;
          }

          if (handler instanceof BaseRequestHandler) {
            ((BaseRequestHandler) handler).setResponse(resp);
          }

          for (RequestFilter f : (ArrayList<RequestFilter>) handler.getRequestFilterChain().requestAfterFilters) {
            f.apply(handler);
          }
        }
      } catch (Exception ignore) {
      }

      try {
        StatusCode status = resp.getStatus();
        byte[] body = resp.body;
        JsonCodec parser = JsonCodec.get(resp.getHeader("dt"));

        // Any final status frees the coalescing slot, so a later identical call sends a new
        // request. A PARTIAL status keeps the slot, so new callers still join the stream.
        if (StatusCode.PARTIAL != status) {
          synchronized (pendingCalls) {
            pendingCalls.remove(pendingCall);
          }
        }
        if (StatusCode.OK != status && StatusCode.PARTIAL != status) {
          // A server-error body must decode as a ResultError. If decoding fails, control falls to
          // the outer catch and every handler gets caught(null, e).
          if (StatusCode.INTERNAL_SERVER_ERROR == status) {
            for (RequestHandler handler : (CopyOnWriteArrayList<RequestHandler>) this.handlers) {
              handler.caught((ResultError) parser.decode(body, ResultError.class), null);
            }
          } else if (StatusCode.BAD_REQUEST == status) {
            ResultError error = null;

            try {
              error = (ResultError) parser.decode(body, ResultError.class);
            } catch (Throwable e) {
            }

            // Falls back to an error whose code is the numeric status as a string and whose
            // message is the body read as UTF-8, or empty.
            if (null == error) {
              error = new ResultError(status.code + "", null == body ? "" : new String(body, "utf-8"));
            }

            for (RequestHandler handler : (CopyOnWriteArrayList<RequestHandler>) this.handlers) {
              handler.caught(error, null);
            }
          } else {
            // Each handler decodes its own ResultError instance, so filling in a missing code for
            // one handler does not change another's.
            for (RequestHandler handler : (CopyOnWriteArrayList<RequestHandler>) this.handlers) {
              ResultError error = null;

              try {
                error = (ResultError) parser.decode(body, ResultError.class);
              } catch (Throwable e) {
              }

              if (null == error) {
                error = new ResultError(status.code + "", null == body ? "" : new String(body, "utf-8"));
              } else if (null == error.code || 0 == error.code.length()) {
                // A decoded error with a null or empty code takes the status code.
                error.code = status.code + "";
              }

              handler.caught(error, null);
            }
          }
        } else {
          for (RequestHandler handler : (CopyOnWriteArrayList<RequestHandler>) this.handlers) {
            // Decodes against each handler's own getType, so handlers sharing a coalesced response
            // can receive different types. A decode failure is printed and, for a final status,
            // reported to that handler's caught.
            if (handler.getType() != Void.class && null != body) {
              Object decoded = null;

              try {
                decoded = parser.decode(body, handler.getType());
              } catch (Throwable t) {
                t.printStackTrace();
                if (StatusCode.PARTIAL != status) {
                  handler.caught(null, t);
                  continue;
                }
              }

              // PARTIAL responses reach only StreamRequestHandler.onPartial, which gets no decoded
              // value. Other handlers hear nothing until a final status arrives.
              if (StatusCode.PARTIAL == status) {
                if (handler instanceof StreamRequestHandler) {
                  ((StreamRequestHandler) handler).onPartial();
                }
              } else {
                handler.onSuccess(decoded);
              }
            } else {
              // This branch also runs for PARTIAL, so a Void handler or a partial with no body
              // produces onSuccess(null).
              handler.onSuccess(null);
            }
          }
        }
      } catch (Exception e) {
        // Handlers already notified above may also get this error callback.
        for (RequestHandler handler : (CopyOnWriteArrayList<RequestHandler>) this.handlers) {
          handler.caught(null, e);
        }
      }
    }
  }

  /**
   * Identifies a coalescable call by method name and arguments. pendingCalls finds matches through
   * ArrayList.indexOf and remove, which rely on equals only.
   */
  public static final class CallKey {
    public final String methodName;
    public final Object[] args;

    public ResponseDispatcher dispatcher;

    public CallKey(String methodName, Object[] args) {
      this.methodName = methodName;
      this.args = args;
    }

    /**
     * Ignores the trailing handler argument: getUser(1, h1) equals getUser(1, h2) but not
     * getUser(2, h1). When the handler is the only argument, every call of the same method
     * matches.
     */
    @Override
    public boolean equals(Object other) {
      if (!(other instanceof CallKey)) {
        return false;
      }
      boolean result;
      result = ((CallKey) other).methodName.equals(this.methodName);
      if (result) {
        if (null == args || null == ((CallKey) other).args) {
          if (((CallKey) other).args == null && args == null) {
            return true;
          }
          return false;
        }
        if (args.length != ((CallKey) other).args.length) {
          return false;
        }

        // the trailing RequestHandler argument is not compared
        int i = 0;
        while (i < args.length - 1) {
          if (null != args[i]) {
            result = args[i].equals(((CallKey) other).args[i]);
          } else {
            result = null == ((CallKey) other).args[i];
          }
          if (result) {
            i++;
            continue;
          }
          break;
        }
      }
      return result;
    }

    @Override
    public int hashCode() {
      return super.hashCode();
    }
  }

  public static final ConcurrentHashMap classPathCache = new ConcurrentHashMap();

  public String adaptorName = null;
  public String bizServer = null;
  public String pathPrefix = null;
  /**
   * Holds the CallKeys of coalesced calls still waiting for a final response.
   */
  public final ArrayList pendingCalls;

  public ServiceInvocationHandler(String adaptorName) {
    this(adaptorName, null, null);
  }

  public ServiceInvocationHandler(String adaptorName, String pathPrefix, String bizServer) {
    this.pendingCalls = new ArrayList();
    this.adaptorName = adaptorName;
    this.bizServer = bizServer;
    this.pathPrefix = pathPrefix;
    RequestDispatcher.addListener(this);
  }

  /**
   * For example, getProfile of UserService, with an adaptor name and no prefix, gives
   * /r/Adaptor/User/getProfile. Only the last Service in the simple name is cut, together with
   * everything after it.
   */
  public final String buildPath(Method method, String bizServer) {
    String adaptor = null;
    Class clazz = method.getDeclaringClass();
    String serviceName = clazz.getSimpleName();
    if (serviceName.length() == 0) {
      serviceName = adaptor;
    } else {
      int pos = serviceName.lastIndexOf("Service");
      if (-1 != pos) {
        serviceName = serviceName.substring(0, pos);
      }
    }

    StringBuilder sb = new StringBuilder("/r/");

    if (this.adaptorName != null) {
      sb.append("Adaptor/");
    }

    sb.append(this.pathPrefix != null ? this.pathPrefix : serviceName);
    sb.append("/");
    adaptor = method.getName();
    MessageAlias alias = method.getAnnotation(MessageAlias.class);
    sb.append(alias != null ? alias.value() : adaptor);
    adaptor = sb.toString();

    try {
      // A ProviderFor on the service class replaces the whole derived path, using one provider
      // instance cached per class. Any failure here, such as a provider with no public no-argument
      // constructor, is swallowed and the derived path is kept.
      ProviderFor options = (ProviderFor) clazz.getAnnotation(ProviderFor.class);
      if (null != options) {
        Object provider = classPathCache.get(clazz);
        if (provider == null) {
          Class<? extends PathProvider> providerClass = options.value();
          if (null != providerClass) {
            provider = providerClass.newInstance();
            classPathCache.put(clazz, provider);
          }
        }

        if (null != provider) {
          adaptor = ((PathProvider) provider).providePath();
        }
      }
    } catch (Exception ignore) {
    }
    return adaptor;
  }

  /**
   * Needs at least one argument besides the trailing handler; otherwise the body is left
   * unchanged. The codec comes from the first dt value, defaulting to p. For example, args (42,
   * "x", h) encode as [42, "x"].
   */
  public static Request.Builder encodeBody(Request.Builder requestBuilder, Object[] args) throws Exception {
    if (null != args && args.length > 1) {
      List<String> dtList = requestBuilder.request.getHeaders("dt");
      String dt ="p";
      if (null != dtList && !dtList.isEmpty()) {
         dt = dtList.get(0);
      }

      // the trailing RequestHandler argument is not part of the body
      Object[] params = new Object[args.length - 1];
      for (int i = 0; i < params.length; i++) {
        params[i] = args[i];
      }
      byte[] body = JsonCodec.get(dt).encode(params, false);

      requestBuilder.request.body = body;
    }

    return requestBuilder;
  }

  @Override
  public final Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
    Class clazz = method.getDeclaringClass();
    // Object methods such as hashCode, equals and toString send nothing and return 0, false, an
    // empty string or null, depending on the return type.
    if (clazz == Object.class) {
      clazz = method.getReturnType();
      if (clazz == Integer.TYPE) {
        return 0;
      } else if (clazz == Boolean.TYPE) {
        return false;
      } else if (clazz == String.class) {
        return "";
      } else {
        return null;
      }
    } else {
      Class<?>[] paramTypes = method.getParameterTypes();
      // Service methods must take a RequestHandler last. Results arrive only through that handler,
      // since this branch always returns null.
      if (paramTypes.length != 0 && RequestHandler.class.isAssignableFrom(paramTypes[paramTypes.length - 1])) {
        final RequestHandler handler = (RequestHandler) args[paramTypes.length - 1];
        try {
          final String path = this.buildPath(method, (String) handler.get("bizServer"));
          if (!handler.handleRequest(path)) {
            handler.caught(null, null);
            return null;
          } else {
            Runnable r = new Runnable() {
              @Override
              public void run() {
                // Everything below runs wherever onInvoke runs it; failures here go to the
                // handler's caught, not to the proxy caller.
                try {
                  handler.onCallStart(proxy, method, args, path);

                  final Request.Builder builder = new Request.Builder(path);

                  // A mid attribute is sent as its string form followed by a space and 0.
                  Object mid = handler.get("mid");
                  if (null != mid) {
                    builder.request.addHeader("mid", mid + " 0");
                  }

                  // The key chosen here is the same one each handler type's cancel method sends
                  // later.
                  String headerKey = handler instanceof StreamRequestHandler ? "stream" : "rpc-msg";
                  builder.request.addHeader(headerKey, "new");

                  if (!TextUtils.isEmpty(bizServer)) {
                    builder.request.slotFor(AttributeKeys.reqBizName).set(bizServer);
                  }

                  // The builder is stored before the filters run, so before filters can edit or
                  // replace it; encoding then reads it back from the handler.
                  handler.setRequestBuilder(builder);
                  RequestFilterChain chain = handler.getRequestFilterChain();

                  for (RequestFilter filter : (ArrayList<RequestFilter>) chain.beforeFilters) {
                    filter.apply(handler);
                  }

                  // Encoding comes after the before filters, so they can set dt and so choose the
                  // codec. It comes before the after filters, so those see the encoded body.
                  handler.setRequestBuilder(ServiceInvocationHandler.encodeBody(handler.getRequestBuilder(), args));
                  chain = handler.getRequestFilterChain();

                  for (RequestFilter filter : (ArrayList<RequestFilter>) chain.afterFilters) {
                    filter.apply(handler);
                  }

                  Request request = handler.getRequestBuilder().request;
                  // Method annotations become request attributes: IdlMethod sets noAuth, Cacheable
                  // sets backupRequest and Prioritized sets longRt.
                  if (method.isAnnotationPresent(IdlMethod.class)) {
                    request.slotFor(AttributeKeys.noAuth).set(Boolean.TRUE);
                  }

                  if (method.isAnnotationPresent(Cacheable.class)) {
                    request.slotFor(AttributeKeys.backupRequest).set(Boolean.TRUE);
                  }

                  if (DeviceInfo.isDoraemonMode()) {
                    request.slotFor(AttributeKeys.callStack).set(handler.getCallStack());
                  }

                  if (method.isAnnotationPresent(Prioritized.class)) {
                    request.slotFor(AttributeKeys.longRt).set(Boolean.TRUE);
                  }

                  boolean shouldDispatch = true;
                  Coalesced coalesced = method.getAnnotation(Coalesced.class);
                  ResponseDispatcher dispatcher = new ResponseDispatcher(handler);
                  if (null != coalesced) {
                    // identical pending calls share one request and one dispatcher
                    synchronized (pendingCalls) {
                      CallKey existing = new CallKey(method.getName(), args);

                      // Under the lock, a matching pending call takes this handler into its own
                      // dispatcher; the dispatcher just created is dropped and nothing is sent.
                      // Otherwise this call's key and dispatcher are linked both ways and the key
                      // is registered.
                      int index = pendingCalls.indexOf(existing);
                      if (-1 != index) {
                        existing = (CallKey) pendingCalls.get(index);
                        existing.dispatcher.addHandler(handler);
                        shouldDispatch = false;
                      } else {
                        dispatcher.pendingCall = existing;
                        existing.dispatcher = dispatcher;
                        pendingCalls.remove(existing);
                        pendingCalls.add(existing);
                      }
                    }
                  }

                  if (shouldDispatch) {
                    boolean notAsync = !method.isAnnotationPresent(Async.class);
                    if (!notAsync) {
                      RequestDispatcher.dispatch(request, dispatcher, false);
                    } else {
                      RequestDispatcher.dispatch(request, dispatcher, true);
                    }
                  }


                } catch (Throwable t) {
                  handler.caught(null, t);
                }

              }
            };
            // The stack is captured on the caller's thread before onInvoke, so it reflects the
            // proxy caller even if the runnable runs later elsewhere.
            if (DeviceInfo.isDoraemonMode()) {
              handler.setCallStack(Thread.currentThread().getStackTrace());
            }

            handler.onInvoke(r);
            return null;
          }
        } catch (Throwable t) {
          // Failures while deriving the path, in handleRequest or in onInvoke reach caught; the
          // proxy caller sees only null.
          handler.caught(null, t);
          return null;
        }
      } else {
        throw new IllegalArgumentException("RequestHandler should be the last parameter at: " + method.getName());
      }
    }
  }
}
