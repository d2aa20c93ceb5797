/*
 * Runs a debug build's settings screen. It marks the application debuggable before the start, so
 * the debug-only CITS settings section is shown. It logs one alerted incident through
 * CitsDebugLogger, checks that the settings screen's test button speaks through text-to-speech,
 * then opens the debug log viewer and reads its single row.
 */
package au.gov.priravex.tmr.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.gov.priravex.tmr.traffic.data.incidents.CitsAlert;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.util.debug.CitsDebugLogger;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** A debug build's settings: the CITS debug log viewer and the text-to-speech test. */
public class DebugBuildJobsTest extends AppHost {

	@Test
	public void debugLoggerListsTheCitsLog() throws Exception {
		// installed as a debug build
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		// The start comes after the flag is set, so the app sees a debug build from launch.
		MainActivity main = startAtHome();
		// The minimal Incident document the logger needs: a docid and an incident type.
		Map<Object, Object> queue = new HashMap<>();
		queue.put("docid", "Incident|cits-1");
		queue.put("incident_type", "TMRcs");
		// what CitsAlertHelper logs when it alerts during a trip
		CitsDebugLogger.logAlertedIncident(new Incident(queue), CitsAlert.Congestion1);

		// Settings opens from the main screen, and the dev section must be visible only because of
		// the debuggable flag.
		clickView(R.id.ft_settings);
		assertEquals(View.VISIBLE, main.findViewById(R.id.settings_cits_config_dev).getVisibility());
		clickView(R.id.test);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Robolectric's engine never initialises by itself; calling the listener with SUCCESS lets
		// the app speak the test phrase.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		settle();
		assertEquals("Testing Text To Speech", shadowOf(tts).getLastSpokenText());

		clickView(R.id.debugLoggerBtn);
		RecyclerView list = main.findViewById(R.id.citsdebugloggerRecyclerView);
		// A RecyclerView creates no child views until it is measured and laid out, so without this
		// getChildAt(0) would be null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// One entry, for the one alert logged above.
		assertEquals(1, list.getAdapter().getItemCount());
		StringBuilder text = new StringBuilder();
		collect(list.getChildAt(0), text);
		assertTrue(text.toString(), text.toString().contains("with alert level " + CitsAlert.Congestion1.name()));
	}

	/**
	 * Unlike AppHost's texts, this appends every TextView's text whatever its visibility, with no
	 * separator, which is enough for a contains check.
	 */
	private static void collect(View view, StringBuilder out) {
		if (view instanceof TextView) {
			out.append(((TextView) view).getText());
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collect(((android.view.ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
