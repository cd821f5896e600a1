/*
 * Opens the activity through Web and checks that the four plugins are registered under these names
 * and that a fresh install has nothing pending. Fondo.appVisible must be true while the activity
 * runs and false after pause.
 */
package app.soldalio.finanzas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaConLosCuatroPluginsYMarcaSiEstaVisible() throws Exception {
        Web web = new Web();
        for (String plugin : new String[] {"CuentaGoogle", "CuentaMicrosoft", "Dictado", "Revision"}) {
            assertNotNull(plugin, web.actividad.getBridge().getPlugin(plugin));
        }
        assertTrue(Fondo.appVisible);
        assertEquals(0, web.pedir("Revision", "pendientes", "{}").getJSONArray("lista").length());
        web.control.pause();
        assertFalse(Fondo.appVisible);
    }
}
