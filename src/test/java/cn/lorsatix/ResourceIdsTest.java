/*
 * Checks each int field of R's nested classes, except styleable, against the id that the runtime
 * resource table gives for the same name and type. Names the table lacks are skipped.
 */
package cn.lorsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.res.Resources;
import cn.lorsatix.app.R;

/** The first commit's R stays the app's R: every resource the table holds has R's own id. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void everyResourceInTheTableResolvesToRsId() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			String typeName = type.getSimpleName();
			for (Field f : type.getFields()) {
				if (f.getType() != int.class || typeName.equals("styleable")) continue;
				int id = res.getIdentifier(f.getName(), typeName, "cn.lorsatix.app");
				// A style's R field uses underscores where its resource name has dots, so the
				// dotted name is tried next.
				if (id == 0 && typeName.equals("style")) {
					id = res.getIdentifier(f.getName().replace('_', '.'), typeName, "cn.lorsatix.app");
				}
				if (id != 0) {
					assertEquals(typeName + "/" + f.getName(), f.getInt(null), id);
					checked++;
				}
			}
		}
		// More than 100 matches are required, so lookups that all find nothing cannot pass.
		assertTrue("resources checked: " + checked, checked > 100);
	}
}
