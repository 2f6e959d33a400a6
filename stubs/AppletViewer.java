/*
 * Stand-in for the applet viewer, the host program that runs ABCNavUltimate: the real host is
 * not rebuilt here. It reads one page's <applet> and <param> tags, shows the applet in a window
 * of its size and answers only what the applet asks of its host. showDocument and showStatus
 * print to standard output, since the browser's navigation and status bar are not rebuilt.
 *
 * Start: java -cp target/classes stubs/AppletViewer.java example/index.html
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletViewer implements AppletStub, InvocationHandler
{
	static final Pattern tagPattern = Pattern.compile("<(applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	static final Pattern attributePattern = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	Map<String, String> appletTag = new HashMap<>();
	Map<String, String> params = new HashMap<>(); // Parameter names are matched ignoring case
	URL documentBase;
	URL codeBase;
	boolean active;
	Frame frame;
	Applet applet;
	AppletContext context = (AppletContext)Proxy.newProxyInstance(AppletContext.class.getClassLoader(), new Class[] {AppletContext.class}, this);

	public static void main(String[] args) throws Exception
	{
		new AppletViewer().open(new File(args[0]));
	}

	void open(File page) throws Exception
	{
		documentBase = page.getAbsoluteFile().toURI().toURL();
		Matcher tag = tagPattern.matcher(Files.readString(page.toPath()));
		while (tag.find())
		{
			Map<String, String> attributes = new HashMap<>();
			Matcher attribute = attributePattern.matcher(tag.group(2));
			while (attribute.find())
			{
				String value = attribute.group(2) != null ? attribute.group(2) : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
				attributes.put(attribute.group(1).toLowerCase(), value);
			}
			if (tag.group(1).equalsIgnoreCase("applet")) { appletTag = attributes; }
			else { params.put(attributes.get("name").toLowerCase(), attributes.get("value")); }
		}
		String base = appletTag.getOrDefault("codebase", ".");
		codeBase = new URL(documentBase, base.endsWith("/") ? base : base + "/");
		applet = (Applet)Class.forName(appletTag.get("code").replaceAll("\\.class$", "")).getDeclaredConstructor().newInstance();
		applet.setStub(this);
		applet.setPreferredSize(new Dimension(Integer.parseInt(appletTag.get("width")), Integer.parseInt(appletTag.get("height"))));
		frame = new Frame(page.getName());
		frame.add(applet);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				active = false;
				applet.stop();
				applet.destroy();
				frame.dispose();
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
		applet.init();
		applet.start();
		active = true;
	}

	public boolean isActive() { return active; }

	public URL getDocumentBase() { return documentBase; }

	public URL getCodeBase() { return codeBase; }

	public String getParameter(String name) { return params.get(name.toLowerCase()); }

	public AppletContext getAppletContext() { return context; }

	public void appletResize(int width, int height)
	{
		applet.setPreferredSize(new Dimension(width, height));
		frame.pack();
	}

	// The AppletContext's members that the applet calls
	public Object invoke(Object proxy, Method method, Object[] args)
	{
		switch (method.getName())
		{
			case "getImage": return Toolkit.getDefaultToolkit().getImage((URL)args[0]);
			case "getAudioClip": return Applet.newAudioClip((URL)args[0]);
			case "showDocument": System.out.println("showDocument " + args[0] + (args.length > 1 ? " target " + args[1] : "")); return null;
			case "showStatus": System.out.println("status " + args[0]); return null;
			default: throw new UnsupportedOperationException(method.getName());
		}
	}
}
