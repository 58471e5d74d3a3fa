/*
 * Tests the payment form that a module opens through the plugin's payment action. askForPayment
 * starts the app, opens the first tile and asks for 12.50; confirm then fills the card fields and
 * submits. The outcome reaches the module as a javascript: URL loaded into its WebView, calling
 * onCommerceSuccess, onCommerceFailure or onCommerceCancel, and awaitModule waits for it. The test
 * server records each submitted payment. askForPayment sets moduleWebView, which every later
 * helper reads, so it must run first.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.data.models.core.CommerceTransactionResult;
import com.cyretra.essenzaapp.plugins.EssenzaCordovaPlugin;
import com.google.gson.JsonObject;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.hope.mobileup.R;
import org.json.JSONArray;
import org.junit.Test;

import app.download.FragmentUtility;
import support.AppTestCase;

public class PaymentTest extends AppTestCase {
    private MainActivity activity;
    private SystemWebView moduleWebView;

    /**
     * Opens News and has it ask for a payment of 12.50.
     */
    private void askForPayment() throws Exception {
        // The US locale fixes the currency format that the amount label is checked against: 12.5
        // shows as $12.50.
        Locale.setDefault(Locale.US);
        activity = startApp();
        GridView grid = activity.findViewById(R.id.home_module_grid);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idleUntil("the module shows", FragmentUtility::isModuleFragmentShowing);
        moduleWebView = (SystemWebView) ((android.view.ViewGroup) FragmentUtility.getCurrentModuleFragment().getView()
                .findViewById(R.id.moduleWebViewPlaceholder)).getChildAt(0);
        EssenzaCordovaPlugin plugin = (EssenzaCordovaPlugin) moduleWebView.getCordovaWebView().getPluginManager().getPlugin("Essenza");
        // The callback ignores the plugin's answer; the outcome is read from the JavaScript later
        // loaded into the module.
        plugin.execute("payment", new JSONArray("[{\"amount\": 12.5, \"description\": \"Donation\"}]"),
                new CallbackContext("Essenza1", moduleWebView.getCordovaWebView()) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                    }
                });
        idleUntil("the payment form shows", FragmentUtility::isCommerceTransactionShowing);
    }

    private View form() {
        // The payment form is the content fragment, so its view holds every field and button the
        // tests touch.
        return FragmentUtility.getContentFragment().getView();
    }

    /**
     * Fills the card number, expiry month and year, security code and zip, then presses confirm;
     * the server's record of the payment is checked against these values.
     */
    private void confirm() {
        ((EditText) form().findViewById(R.id.txtCreditCard)).setText("4111111111111111");
        ((EditText) form().findViewById(R.id.txtMonth)).setText("12");
        ((EditText) form().findViewById(R.id.txtYear)).setText("30");
        ((EditText) form().findViewById(R.id.txtCvc)).setText("123");
        ((EditText) form().findViewById(R.id.txtZip)).setText("10001");
        form().findViewById(R.id.confirm_commerce_transaction_button).performClick();
    }

    /**
     * Navigation counts as enabled only while the drawer is unlocked.
     */
    private boolean navigationEnabled() {
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(activity.findViewById(R.id.navigation_drawer_container))
                == DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    private String moduleJavascript() {
        // The module's last loaded URL is the most recent javascript: call made into it.
        return shadowOf(moduleWebView).getLastLoadedUrl();
    }

    private void awaitModule(String javascriptStart) {
        // Matches only the start of the call, so the JSON argument that follows can vary.
        idleUntil("the module hears " + javascriptStart, () -> FragmentUtility.isModuleFragmentShowing()
                && moduleJavascript().startsWith("javascript:Essenza." + javascriptStart));
    }

    @Test
    public void aDeclinedPaymentReachesTheModuleAsAFailure() throws Exception {
        askForPayment();
        assertEquals("Make a payment", activity.getTitle().toString());
        assertEquals("$12.50", ((TextView) form().findViewById(R.id.commerce_payment_amount_label)).getText().toString());
        assertEquals("Pay now", ((TextView) form().findViewById(R.id.confirm_commerce_transaction_button)).getText().toString());

        confirm();
        // While the payment is submitted, the spinner shows, the form is gone, the drawer is
        // locked and Share is hidden; all of these are restored after the failure.
        assertEquals(View.VISIBLE, form().findViewById(R.id.commerce_transaction_loading).getVisibility());
        assertEquals(View.GONE, form().findViewById(R.id.commerce_form_container).getVisibility());
        assertFalse(navigationEnabled());
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_share).isVisible());

        // Without setPaymentsApproved(true), the server declines, and the failure JSON carries the
        // message Declined.
        awaitModule("onCommerceFailure(");
        assertTrue(moduleJavascript(), moduleJavascript().contains("\"message\":\"Declined\""));
        JsonObject payment = server.getPayments().get(0);
        assertEquals("4111111111111111", payment.get("card_number").getAsString());
        assertEquals("10001", payment.get("zipcode").getAsString());
        assertEquals("Donation", payment.get("description").getAsString());
        assertTrue(navigationEnabled());
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_share).isVisible());
    }

    @Test
    public void anApprovedPaymentReachesTheModuleAsASuccess() throws Exception {
        // Approval must be set before the form is submitted, so it comes before askForPayment.
        server.setPaymentsApproved(true);
        askForPayment();

        confirm();
        awaitModule("onCommerceSuccess(");
        assertTrue(moduleJavascript().contains("\"transactionId\""));
    }

    @Test
    public void cancelAndBackBeforeSubmittingCancel() throws Exception {
        askForPayment();
        // Cancel before submitting calls onCommerceCancel with no argument.
        form().findViewById(R.id.cancel_commerce_transaction_button).performClick();
        awaitModule("onCommerceCancel();");

        // Blanks the WebView first so the second wait cannot match the first cancel's call, which
        // would otherwise still be the last loaded URL.
        moduleWebView.loadUrl("about:blank");
        askForPaymentAgain();
        activity.onBackPressed();
        awaitModule("onCommerceCancel();");
        // Neither cancel submitted anything, so the server recorded no payment.
        assertTrue(server.getPayments().isEmpty());
    }

    private void askForPaymentAgain() throws Exception {
        EssenzaCordovaPlugin plugin = (EssenzaCordovaPlugin) moduleWebView.getCordovaWebView().getPluginManager().getPlugin("Essenza");
        // A second request of amount 5 under its own callback id, using the plain CallbackContext.
        plugin.execute("payment", new JSONArray("[{\"amount\": 5}]"), new CallbackContext("Essenza2", moduleWebView.getCordovaWebView()));
        idleUntil("the payment form shows", FragmentUtility::isCommerceTransactionShowing);
    }

    @Test
    public void anApiThatDoesNotAnswerGivesTheGenericErrorResult() throws Exception {
        askForPayment();
        // With the server stopped before confirm, the module gets exactly the generic error
        // result's JSON.
        server.stop();

        confirm();
        awaitModule("onCommerceFailure(");
        assertEquals("javascript:Essenza.onCommerceFailure(" + CommerceTransactionResult.getGenericErrorResult().toJsonString() + ");", moduleJavascript());
    }
}
