/*
 * Starts the app from its launcher with different saved places and checks where the start ends.
 * With no place it is the place search screen. With places it is a main screen with one pager page
 * per place and the side menu in a drawer. One test also takes Bluetooth away and turns the phone.
 */
package com.dralaro.jonas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.dralaro.jonas.ui.MainActivity;
import com.dralaro.jonas.ui.SearchLocation;
import com.dralaro.jonas.ui.SideMenuFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;


public class StartTest extends AppTestCase {

    @Test
    public void withNoPlaceTheStartEndsOnPlaceSearch() {
        startApp();
        assertTrue(host.top() instanceof SearchLocation);
        assertTrue(host.screen().contains("Search a place"));
    }

    @Test
    public void withPlacesTheStartShowsAPagePerPlaceAndTheSideMenu() {
        savePlaces(SEOUL, "44418:London ,England ,United Kingdom");
        startApp();

        MainActivity main = (MainActivity) host.top();
        // Two saved places give two pages.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The side menu opens from the left edge and sits directly inside the drawer layout.
        assertEquals(Gravity.LEFT, ((DrawerLayout.LayoutParams) main.findViewById(R.id.side_menu).getLayoutParams()).gravity);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.side_menu) instanceof SideMenuFragment);
        assertEquals(drawer, main.findViewById(R.id.side_menu).getParent());
    }

    @Test
    public void aPhoneWithoutBluetoothIsToldSoAndItsMainScreenCanBeTurned() {
        // This is set before the start, so the app finds no Bluetooth support at launch.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        savePlaces(SEOUL);
        MainActivity main = (MainActivity) startApp();
        assertEquals("Bluetooth LE is not supported on this phone.", ShadowToast.getTextOfLatestToast());

        // Turning the phone destroys the activity it had, as a configuration change does.
        host.rotate();
        assertTrue(main.isDestroyed());
    }
}
