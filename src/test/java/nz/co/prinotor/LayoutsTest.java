/*
 * First, every file in src/main/res/layout is inflated once, before any source is read. Each uses
 * the context its code gives it: the profile setup, update or main activity, the action bar's
 * themed context, a themed wrapper or a dialog's context. Second, every Java source is scanned and
 * checked only against the layouts it names that were inflated. Each R.id it mentions is narrowed
 * by SPLIT and sought in those layouts, and each findViewById or inflate cast is checked against
 * the class resolved through the file's imports. Faults are gathered and compared with an empty
 * list at the end, so one run reports them all.
 */
package nz.co.prinotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.prinotor.activities.MainActivity;
import nz.co.prinotor.activities.UpdateActivity;
import nz.co.prinotor.activities.profile.SetupProfileActivity;
import nz.co.prinotor.dialogs.BusyIndicatorDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Inflates every layout of the app with the context its code gives it, and finds in it each id
 * that the classes inflating it look up, of the class they cast it to. The layouts and ids come
 * from the sources; SPLIT says which of them a class that inflates several layouts looks up in
 * which.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	/**
	 * Each entry is one or more layout names, a colon, then the ids that belong only to those
	 * layouts.
	 */
	private static final String[] SPLIT = {
			"actionbar_main: actionBarTitle actionBarMenuButton",
			"profile_info_nationality_cell: nationality_flag nationality_name",
			"profile_info_relationship_cell: register_relationship_cell_header register_relationship_cell_subheader",
			"profile_info_university_cell: university_name",
			"listview_layout_newsfeed_fragment_event: eventTitle eventDate eventLocation",
			"spinner_layout_closed spinner_layout_dropdown spinner_layout_dropdown_adding spinner_layout_dropdown_filter: label" };

	private static final Pattern LAYOUT = Pattern.compile("R\\.layout\\.(\\w+)");
	/**
	 * The lookbehind skips android.R.id, whose ids belong to the platform and not to the app's
	 * layouts.
	 */
	private static final Pattern ID = Pattern.compile("(?<!android\\.)R\\.id\\.(\\w+)");
	/**
	 * Matches a cast right before findViewById, with at most one receiver such as view. or
	 * getView()., and captures the class and the id.
	 */
	private static final Pattern CAST = Pattern.compile("\\((\\w+)\\)\\s*(?:[\\w()]+\\s*\\.\\s*)?findViewById\\(\\s*R\\.id\\.(\\w+)\\s*\\)");
	private static final Pattern ROOT_CAST = Pattern.compile("\\((\\w+)\\)\\s*(?:[\\w()]+\\s*\\.\\s*)?inflate\\(\\s*R\\.layout\\.(\\w+)");

	@Test
	public void everyLayoutHoldsTheViewsItsCodeLooksUp() throws Exception {
		// The launched MainActivity has an action bar, whose themed context one layout below
		// needs.
		AppRun.startServer();
		MainActivity main = AppRun.launch();
		SetupProfileActivity setup = Robolectric.buildActivity(SetupProfileActivity.class).setup().get();
		Context update = Robolectric.buildActivity(UpdateActivity.class).setup().get();

		// Each layout inflated once, in the context its code gives it.
		File dir = new File("src/main/res/layout");
		Map<String, View> views = new HashMap<String, View>();
		for (String file : dir.list()) {
			String name = file.replace(".xml", "");
			// Layouts that need a particular theme or host get that context; all others use
			// MainActivity.
			Context context = name.startsWith("profile_info") || name.equals("activity_setup_profile") ? setup
					: name.equals("activity_update") ? update
					: name.equals("actionbar_main") ? main.getSupportActionBar().getThemedContext()
					: name.equals("fragment_events") ? new ContextThemeWrapper(main, R.style.Theme_AppCompat_Light_DarkActionBar)
					: name.equals("modal_busyindicator_layout") ? new BusyIndicatorDialog(main).getContext()
					: main;
			// A merge layout has no root of its own and must be attached to a parent, so
			// attachToRoot is true only for those; inflate then returns the RelativeLayout parent.
			boolean merge = new String(Files.readAllBytes(new File(dir, file).toPath()), "UTF-8").contains("<merge");
			// The layout id comes from the R class by reflection, so a file name that matches no
			// field fails here.
			int id = R.layout.class.getField(name).getInt(null);
			try {
				views.put(name, LayoutInflater.from(context).inflate(id, new RelativeLayout(context), merge));
			} catch (RuntimeException e) {
				throw new AssertionError(name + " does not inflate", e);
			}
		}

		List<String> faults = new ArrayList<String>();
		int checked = 0;
		for (File source : sources(new File("src/main/java"), new ArrayList<File>())) {
			String code = new String(Files.readAllBytes(source.toPath()), "UTF-8");
			List<String> layouts = new ArrayList<String>();
			for (Matcher m = LAYOUT.matcher(code); m.find();) {
				// Only names of inflated layout files count, each once, in the order first named.
				if (views.containsKey(m.group(1)) && !layouts.contains(m.group(1))) layouts.add(m.group(1));
			}
			// A file that names no layout is not checked, even if it uses R.id.
			if (layouts.isEmpty()) continue;

			Map<String, String> casts = new HashMap<String, String>();
			// A later cast of the same id replaces an earlier one.
			for (Matcher m = CAST.matcher(code); m.find();) casts.put(m.group(2), m.group(1));
			for (Matcher m = ROOT_CAST.matcher(code); m.find();) {
				View root = views.get(m.group(2));
				// Checks that the root of an inflated layout is of the class the code casts
				// inflate to.
				if (root != null && !typeOf(m.group(1), code).isInstance(root)) faults.add(m.group(2) + " root is not " + m.group(1));
			}

			for (Matcher m = ID.matcher(code); m.find();) {
				String id = m.group(1);
				// The ids that SPLIT gives to some of the file's layouts are looked up in those,
				// the others in any of the rest.
				List<String> in = new ArrayList<String>(layouts);
				for (String split : SPLIT) {
					List<String> named = Arrays.asList(split.split(":")[0].split(" "));
					// Example: a file naming actionbar_main and a fragment layout keeps only
					// actionbar_main for actionBarTitle, while any other id drops actionbar_main
					// and keeps the fragment layout.
					if (!Arrays.asList(split.split(": ")[1].split(" ")).contains(id)) in.removeAll(named);
					else if (!Collections.disjoint(in, named)) in.retainAll(named);
				}
				boolean found = false;
				for (String layout : in) {
					View view = views.get(layout).findViewById(R.id.class.getField(id).getInt(null));
					if (view == null) continue;
					found = true;
					String cast = casts.get(id);
					// Every layout that holds the id is checked against the cast, not just the
					// first.
					if (cast != null && !typeOf(cast, code).isInstance(view)) faults.add(layout + ": " + id + " is not a " + cast);
				}
				// FragmentRegister's onClick also names the edit profile's universityContainer.
				if (!found && !(id.equals("universityContainer") && source.getName().equals("FragmentRegister.java"))) {
					faults.add(source.getName() + ": " + id + " is in none of " + in);
				}
				// Counts every mention, repeats included.
				checked++;
			}
		}
		assertEquals(new ArrayList<String>(), faults);
		// The lower bound guards against a scan that matches almost nothing and so passes with no
		// faults.
		assertTrue("ids checked: " + checked, checked > 390);
	}

	private static List<File> sources(File dir, List<File> into) {
		for (File file : dir.listFiles()) {
			// Recurses into subdirectories, collecting every .java file into the one list.
			if (file.isDirectory()) sources(file, into);
			else if (file.getName().endsWith(".java")) into.add(file);
		}
		return into;
	}

	/** The class that the code's simple name stands for: an import, or a view of android. */
	private static Class<?> typeOf(String simpleName, String code) throws ClassNotFoundException {
		Matcher imported = Pattern.compile("import ([\\w.]+\\." + simpleName + ");").matcher(code);
		// An import names the class exactly; without one, the name is tried in android.widget,
		// android.view and android.webkit in turn.
		if (imported.find()) return Class.forName(imported.group(1));
		for (String pkg : new String[] { "android.widget.", "android.view.", "android.webkit." }) {
			try {
				return Class.forName(pkg + simpleName);
			} catch (ClassNotFoundException e) {
				// the next package
			}
		}
		throw new ClassNotFoundException(simpleName);
	}
}
