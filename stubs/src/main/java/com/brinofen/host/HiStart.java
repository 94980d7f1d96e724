/*
 * The start: a plain stand-in for the host platform's part (see README: stubs/). It creates each mod
 * once, sets its properties, calls serverInit, runs the steps on one message and prints the result;
 * "serve" keeps the first step up as a server with the other steps as its flow; "main" runs a main.
 */
package com.brinofen.host;

import com.brinofen.dispatcher.HiRouterOut;
import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerDestroyListener;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class HiStart {
	private static final String[] PACKAGES = { "com.brinofen.mod.handler.", "com.brinofen.mod.atc.",
			"com.brinofen.mod.web.servlet.", "com.brinofen.host." };

	/** One step: CLASS[.METHOD] name=value... @HEAD=value... */
	static class Step {
		Class<?> cls;
		String method;
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final Map<String, String> heads = new LinkedHashMap<String, String>();
		String text;
	}

	private final Map<Class<?>, Object> instances = new LinkedHashMap<Class<?>, Object>();
	private final HiContext serverCtx = new HiContext();

	public static void main(String[] args) throws Exception {
		System.exit(new HiStart().run(args));
	}

	int run(String[] args) throws Exception {
		List<String> list = new ArrayList<String>(java.util.Arrays.asList(args));
		String mode = list.isEmpty() ? "" : list.get(0);
		if (mode.equals("serve") || mode.equals("main"))
			list.remove(0);
		List<Step> steps = mode.equals("main") ? new ArrayList<Step>() : parse(list);
		String name = steps.isEmpty() ? "RUN" : steps.get(0).cls.getSimpleName();
		if (!steps.isEmpty() && steps.get(0).params.containsKey("serverName") && mode.equals("serve"))
			name = steps.get(0).params.get("serverName");
		serverCtx.setProperty("SVR.name", name);
		serverCtx.setProperty("SVR.log", HiLog.getLogger(name));
		HiContext.setCurrentContext(serverCtx);
		try {
			if (mode.equals("main")) {
				String[] rest = list.subList(1, list.size()).toArray(new String[0]);
				findClass(list.get(0)).getMethod("main", String[].class).invoke(null, (Object) rest);
				return 0;
			}
			if (mode.equals("serve"))
				return serve(steps, name);
			return runSteps(steps);
		} catch (InvocationTargetException e) {
			return fail(e.getCause());
		} catch (HiException e) {
			return fail(e);
		}
	}

	private static int fail(Throwable t) {
		if (t instanceof HiException)
			System.out.println("HiException code=" + ((HiException) t).getCode() + " : " + t.getMessage());
		else
			System.out.println("failed: " + t);
		t.printStackTrace();
		return 1;
	}

	private static Class<?> findClass(String name) throws ClassNotFoundException {
		for (String p : PACKAGES) {
			try {
				return Class.forName(p + name);
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		return Class.forName(name);
	}

	private static List<Step> parse(List<String> args) throws ClassNotFoundException {
		List<Step> steps = new ArrayList<Step>();
		Step cur = null;
		for (String a : args) {
			if (a.equals("--")) {
				cur = null;
			} else if (cur == null) {
				cur = new Step();
				cur.text = a;
				Class<?> c = null;
				try {
					c = findClass(a);
				} catch (ClassNotFoundException e) {
					int dot = a.lastIndexOf('.');
					cur.method = a.substring(dot + 1);
					c = findClass(a.substring(0, dot));
				}
				cur.cls = c;
				steps.add(cur);
			} else if (a.startsWith("@")) {
				int eq = a.indexOf('=');
				cur.heads.put(a.substring(1, eq), a.substring(eq + 1));
			} else {
				int eq = a.indexOf('=');
				cur.params.put(a.substring(0, eq), a.substring(eq + 1));
			}
		}
		return steps;
	}

	private static Method findMethod(Class<?> c, String name) {
		for (Method m : c.getMethods())
			if (m.getName().equals(name))
				return m;
		return null;
	}

	private static boolean isAtc(Step step) {
		if (step.method == null)
			return false;
		Method m = findMethod(step.cls, step.method);
		if (m == null)
			throw new IllegalArgumentException(step.cls.getName() + " has no method " + step.method);
		Class<?>[] p = m.getParameterTypes();
		return p.length == 2 && p[0] == HiATLParam.class;
	}

	/** Creates the class once: setters get the step's name=value pairs, then serverInit. */
	private Object instance(Step step) throws Exception {
		Object o = instances.get(step.cls);
		if (o != null)
			return o;
		o = step.cls.newInstance();
		if (!isAtc(step)) {
			for (Map.Entry<String, String> e : step.params.entrySet())
				set(o, e.getKey(), e.getValue());
		}
		if (o instanceof IServerInitListener)
			((IServerInitListener) o).serverInit(new ServerEvent(serverCtx));
		instances.put(step.cls, o);
		return o;
	}

	private static void set(Object o, String name, String value) throws Exception {
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method m : o.getClass().getMethods()) {
			if (!m.getName().equals(setter) || m.getParameterTypes().length != 1)
				continue;
			Class<?> t = m.getParameterTypes()[0];
			if (t == String.class)
				m.invoke(o, value);
			else if (t == int.class)
				m.invoke(o, Integer.parseInt(value));
			else
				continue;
			return;
		}
		throw new IllegalArgumentException(o.getClass().getName() + " has no setter for " + name);
	}

	/** Runs one step on the context; returns the method's return value. */
	private Object runStep(Step step, HiMessageContext ctx) throws Exception {
		Object o = instance(step);
		HiMessage msg = ctx.getCurrentMsg();
		for (Map.Entry<String, String> e : step.heads.entrySet())
			msg.setHeadItem(e.getKey(), e.getValue());
		if (step.method == null)
			((IHandler) o).process(ctx);
		else if (isAtc(step)) {
			HiATLParam args = new HiATLParam();
			args.putAll(step.params);
			return findMethod(step.cls, step.method).invoke(o, args, ctx);
		} else
			return findMethod(step.cls, step.method).invoke(o, ctx);
		return null;
	}

	private int runSteps(List<Step> steps) throws Exception {
		HiMessage msg = new HiMessage((String) serverCtx.getProperty("SVR.name"), "PLTIN0");
		msg.setBody(new HiByteBuffer(readAll(System.in)));
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(msg);
		Throwable failed = null;
		try {
			for (Step step : steps) {
				Object ret = runStep(step, ctx);
				System.out.println(step.text + " returned: " + ret);
			}
		} catch (InvocationTargetException e) {
			failed = e.getCause();
		} catch (HiException e) {
			failed = e;
		} finally {
			destroy();
		}
		System.out.println("context properties:");
		for (Map.Entry<String, Object> e : ctx.getProperties().entrySet())
			System.out.println("  " + e.getKey() + "=" + e.getValue());
		System.out.println("head items:");
		for (Map.Entry<String, Object> e : ctx.getCurrentMsg().getHead().entrySet())
			System.out.println("  " + e.getKey() + "=" + e.getValue());
		System.out.println("body:");
		System.out.println(ctx.getCurrentMsg().getBody());
		return failed == null ? 0 : fail(failed);
	}

	private void destroy() {
		for (Object o : instances.values()) {
			if (o instanceof IServerDestroyListener) {
				try {
					((IServerDestroyListener) o).serverDestroy(new ServerEvent(serverCtx));
				} catch (HiException e) {
					System.err.println("serverDestroy: " + e);
				}
			}
		}
	}

	private int serve(List<Step> steps, String name) throws Exception {
		final List<Step> flow = steps.subList(1, steps.size());
		HiRouterOut.register(name, new IHandler() {
			public void process(HiMessageContext ctx) throws HiException {
				try {
					for (Step step : flow)
						runStep(step, ctx);
				} catch (InvocationTargetException e) {
					throw HiException.makeException(e.getCause());
				} catch (Exception e) {
					throw HiException.makeException(e);
				}
			}
		});
		for (Step step : flow)
			instance(step);
		Step first = steps.get(0);
		Server jetty = null;
		if (findMethod(first.cls, "execute") != null && !IServerInitListener.class.isAssignableFrom(first.cls)) {
			jetty = servlet(first);
		} else {
			instance(first);
		}
		final Server server = jetty;
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			destroy();
			try {
				if (server != null)
					server.stop();
			} catch (Exception e) {
				System.err.println("stop: " + e);
			}
		}));
		System.out.println("serving " + name);
		new CountDownLatch(1).await();
		return 0;
	}

	/** Hosts a web entry (init(ServletConfig), execute(request, response)) in Jetty on port=. */
	private Server servlet(Step step) throws Exception {
		final Object entry = step.cls.newInstance();
		final Method execute = step.cls.getMethod("execute", HttpServletRequest.class, HttpServletResponse.class);
		final Method init = step.cls.getMethod("init", javax.servlet.ServletConfig.class);
		ServletHolder holder = new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			public void init() {
				try {
					init.invoke(entry, getServletConfig());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}

			protected void service(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
				try {
					execute.invoke(entry, req, rsp);
				} catch (InvocationTargetException e) {
					log("request failed", e.getCause());
					rsp.sendError(500, String.valueOf(e.getCause()));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		for (Map.Entry<String, String> e : step.params.entrySet())
			if (!e.getKey().equals("port"))
				holder.setInitParameter(e.getKey(), e.getValue());
		holder.setInitOrder(0);
		Server server = new Server(Integer.parseInt(step.params.getOrDefault("port", "0")));
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(holder, "/*");
		server.setHandler(handler);
		server.start();
		System.out.println("listening on " + ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort());
		return server;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0)
			bos.write(b, 0, n);
		return bos.toByteArray();
	}
}
