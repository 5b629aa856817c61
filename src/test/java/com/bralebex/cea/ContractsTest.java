/*
 * Tests of the contract flows. Each test starts a fresh server, signs in one phone, and links
 * contracts through TestSupport. It then drives home's carousel, the contracts list, the contract
 * screen, ContractAddDialog and PayDialog. It checks shown texts, toasts, dialog counts, started
 * intents and what is stored in Database, or what the server lists. home waits until the carousel
 * holds the featured news, the expected contracts and the add page, so every test starts from a
 * loaded screen. The dialog helpers look inside showing DialogFragments, and idle runs posted
 * main-thread work after each click.
 */
package com.bralebex.cea;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.Contract;
import com.bralebex.cea.data.Database;
import com.bralebex.cea.data.News;
import com.bralebex.cea.data.Receipt;
import com.bralebex.cea.dialogs.ContractAddDialog;
import com.bralebex.cea.dialogs.MessageDialog;
import com.bralebex.cea.dialogs.PayDialog;
import com.bralebex.cea.fragments.ContractFragment;
import com.bralebex.cea.fragments.ContractsFragment;
import com.bralebex.cea.fragments.MainFragment;
import com.bralebex.cea.utils.Utils;
import com.bralebex.cea.viewhandlers.ContractRowViewHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import you.thiago.carouselview.CarouselView;

import static com.bralebex.cea.TestSupport.idle;
import static com.bralebex.cea.TestSupport.linkContract;
import static com.bralebex.cea.TestSupport.launch;
import static com.bralebex.cea.TestSupport.screen;
import static com.bralebex.cea.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contracts: link, list with balances, receipts and remove, pay. */
@RunWith(RobolectricTestRunner.class)
public class ContractsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServer();
        // The same phone signs in for every test; each contract test links its own contracts
        // before launch.
        TestSupport.signIn("4421234567");
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void linkingFromTheCarouselAddPageAddsTheContract() {
        // No linked contract, so the carousel has only news pages and the add page.
        MainActivity main = home(0);
        ViewPager pager = carousel(main);
        PagerAdapter adapter = pager.getAdapter();
        int pages = adapter.getCount();
        ((View) adapter.instantiateItem(pager, pages - 1)).performClick();
        idle();
        ContractAddDialog add = shown(main, ContractAddDialog.class);
        assertNotNull(add);

        // An empty word: the message, and no request (no progress dialog)
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The contract number is filled in; only the word is blank.
        type(add.getDialog(), R.id.contractEditText, "100234");
        type(add.getDialog(), R.id.wordEditText, "  ");
        add.getDialog().findViewById(R.id.addButton).performClick();
        idle();
        assertEquals(main.getString(R.string.fill_all_the_information), ShadowToast.getTextOfLatestToast());
        // Unchanged count: no progress dialog opened, so no request was sent.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // A wrong word: the server's message, and the dialog stays open
        type(add.getDialog(), R.id.wordEditText, "RIO");
        add.getDialog().findViewById(R.id.addButton).performClick();
        waitFor(() -> shown(main, MessageDialog.class) != null);
        MessageDialog error = shown(main, MessageDialog.class);
        // A refusal puts the server's text in the dialog's negative title.
        assertEquals("La palabra clave no corresponde al contrato", text(error.getDialog(), R.id.negativeTitleTextView));
        error.getDialog().findViewById(R.id.positiveButton1).performClick();
        idle();
        // Closing the error leaves the add dialog open, so the user can correct the word.
        assertTrue(add.getDialog().isShowing());

        // The right word in lower case is accepted.
        type(add.getDialog(), R.id.wordEditText, "presa");
        add.getDialog().findViewById(R.id.addButton).performClick();
        waitFor(() -> shown(main, MessageDialog.class) != null);
        MessageDialog linked = shown(main, MessageDialog.class);
        assertEquals(main.getString(R.string.the_contract_has_been_linked_to_your_profile), text(linked.getDialog(), R.id.titleTextView));
        linked.getDialog().findViewById(R.id.positiveButton1).performClick();
        idle();
        assertNull(shown(main, ContractAddDialog.class));
        // The new contract adds one page.
        assertEquals(pages + 1, adapter.getCount());
        // Contract pages sit just before the add page, so the new contract is at count - 2.
        View page = (View) adapter.instantiateItem(pager, adapter.getCount() - 2);
        assertEquals("100234", text(page, R.id.contractTextView));
    }


    @Test
    public void theListTotalsTheBalancesAndARowOpensItsContractWhichCanBeRemoved() {
        linkContract("100234", "PRESA");
        linkContract("100567", "JACAL");
        linkContract("200891", "CIMATARIO");
        // home waits until all three linked contracts appear in the carousel.
        MainActivity main = home(3);
        // With more than one contract, "download your receipt" opens the list and not a single
        // contract.
        clickText(main, R.string.download_your_receipt);
        assertTrue(screen(main) instanceof ContractsFragment);
        View list = screen(main).getView(), total = list.findViewById(R.id.totalLayout);
        // The total's progress bar turns invisible once the balances have been summed.
        waitFor(() -> total.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        ViewGroup rows = list.findViewById(R.id.contractsLayout);
        assertEquals(3, rows.getChildCount());
        // Formatted as the row formats it, with "$" and one decimal in the default locale.
        String debt = String.format("$%.1f", 611.15);
        assertEquals(debt, text(rows.getChildAt(0), R.id.balanceTextView));
        assertEquals(main.getString(R.string.up_to_date), text(rows.getChildAt(1), R.id.balanceTextView));
        // The total adds the two debts; the up-to-date contract adds nothing.
        assertEquals(String.format("$%.1f", 611.15 + 3738.65), text(total, R.id.balanceTextView));
        // The references layout lists only the contracts that owe something.
        assertEquals(Set.of("100234", "200891"), references(list));

        // Each contract shows its own receipts, and the others' stay stored
        rows.getChildAt(1).performClick();
        // The header row plus that contract's three receipts.
        contractScreen(main, 1 + 3);
        main.getSupportFragmentManager().popBackStack();
        idle();
        ((ViewGroup) screen(main).getView().findViewById(R.id.contractsLayout)).getChildAt(0).performClick();
        // The header plus four receipts for this contract.
        ListView receipts = contractScreen(main, 1 + 4);
        View header = receipts.getAdapter().getView(0, null, receipts);
        assertEquals(debt, text(header, R.id.balanceTextView));
        assertEquals(View.VISIBLE, header.findViewById(R.id.payButton).getVisibility());
        // Opening another contract left the first contract's receipts stored.
        assertEquals(3, Receipt.getItems(db(), new Contract("100567")).size());

        // Remove: "no" keeps it, "yes" unlinks it on the server and in the app and goes back
        header.findViewById(R.id.removeTextView).performClick();
        idle();
        // positiveButton2 declines the removal, and the screen stays.
        shown(main, MessageDialog.class).getDialog().findViewById(R.id.positiveButton2).performClick();
        idle();
        assertTrue(screen(main) instanceof ContractFragment);
        header.findViewById(R.id.removeTextView).performClick();
        idle();
        // positiveButton1 confirms the removal, which returns to the list.
        shown(main, MessageDialog.class).getDialog().findViewById(R.id.positiveButton1).performClick();
        waitFor(() -> screen(main) instanceof ContractsFragment);
        View after = screen(main).getView(), total2 = after.findViewById(R.id.totalLayout);
        waitFor(() -> total2.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        // The total now holds only the remaining debt.
        assertEquals(String.format("$%.1f", 3738.65), text(total2, R.id.balanceTextView));
        assertEquals(Set.of("200891"), references(after));
        // load finds no local row, so the contract is gone from the app.
        assertFalse(new Contract("100234").load(db()));
        AtomicInteger linked = new AtomicInteger(-1);
        // The server's list went from three contracts to two.
        new Connector(main).getContracts((code, message, contracts) -> linked.set(contracts.size()));
        waitFor(() -> linked.get() >= 0);
        assertEquals(2, linked.get());

        // The list's add button links it again and the list shows it
        main.getAccessoryLayout().performClick();
        idle();
        Dialog add = shown(main, ContractAddDialog.class).getDialog();
        type(add, R.id.contractEditText, "100234");
        type(add, R.id.wordEditText, "PRESA");
        add.findViewById(R.id.addButton).performClick();
        waitFor(() -> shown(main, MessageDialog.class) != null);
        shown(main, MessageDialog.class).getDialog().findViewById(R.id.positiveButton1).performClick();
        idle();
        // The list shown before the removal gains its row back.
        assertEquals(3, ((ViewGroup) after.findViewById(R.id.contractsLayout)).getChildCount());
    }

    @Test
    public void theOnlyContractOpensFromReceiptsAndAReceiptOpensItsPdf() {
        linkContract("100567", "JACAL");
        MainActivity main = home(1);
        clickText(main, R.string.download_your_receipt);
        // With one contract, the receipts link opens it directly: the header plus three receipts.
        ListView receipts = contractScreen(main, 1 + 3);
        assertEquals("100567", main.getTitle().toString());
        View header = receipts.getAdapter().getView(0, null, receipts);
        assertEquals(main.getString(R.string.up_to_date), text(header, R.id.balanceTextView));
        // Nothing is owed, so the pay button is hidden.
        assertEquals(View.INVISIBLE, header.findViewById(R.id.payButton).getVisibility());
        // Receipt.getItems' first item is the receipt shown at row 1, just below the header.
        Receipt newest = Receipt.getItems(db(), new Contract("100567")).get(0);
        View row = receipts.getAdapter().getView(1, null, receipts);
        assertEquals("$254.90", text(row, R.id.amountTextView));
        receipts.performItemClick(row, 1, 1);
        // The PDF opens through a chooser that wraps a VIEW intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The link is built from Connector.URL, the contract number and the receipt's id.
        assertEquals(Connector.URL + "recibos/100567/" + newest.getId_factura() + ".pdf", view.getDataString());

        // A list whose balances are all 0 totals "up to date"
        main.getSupportFragmentManager().popBackStack();
        idle();
        Utils.pushFragment(main, new ContractsFragment(), R.id.fragmentLayout, true);
        idle();
        View list = screen(main).getView(), total = list.findViewById(R.id.totalLayout);
        waitFor(() -> total.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        assertEquals(main.getString(R.string.up_to_date), text(total, R.id.balanceTextView));
        // No contract owes anything, so no reference is listed.
        assertEquals(Set.of(), references(list));
    }

    @Test
    public void aListWithNoContractIsUpToDate() {
        MainActivity main = home(0);
        Utils.pushFragment(main, new ContractsFragment(), R.id.fragmentLayout, true);
        idle();
        View total = screen(main).getView().findViewById(R.id.totalLayout);
        // Checked without waiting: with no contract, no balance request runs.
        assertEquals(View.INVISIBLE, total.findViewById(R.id.progressBar).getVisibility());
        assertEquals(main.getString(R.string.up_to_date), text(total, R.id.balanceTextView));
    }

    @Test
    public void payingByCardFromTheCarouselOpensThePaymentLink() {
        linkContract("100234", "PRESA");
        MainActivity main = home(1);
        // Opens the PayDialog from the contract's carousel page.
        PayDialog pay = payFromCarousel(main);
        Dialog d = pay.getDialog();
        assertEquals("100234", text(d, R.id.contractTextView));
        // The amount is prefilled with the debt as a plain number.
        assertEquals("611.15", text(d, R.id.quantityEditText));
        assertEquals("Tu pago puede tardar hasta 48 horas en reflejarse en tu saldo.", text(d, R.id.paymentMessageTextView));

        // Only one method is checked at a time
        RadioButton paypal = d.findViewById(R.id.paypalRadioButton);
        RadioButton card = d.findViewById(R.id.cardRadioButton);
        RadioButton codi = d.findViewById(R.id.codiRadioButton);
        paypal.performClick();
        codi.performClick();
        card.performClick();
        assertTrue(card.isChecked());
        assertFalse(paypal.isChecked() || codi.isChecked());

        // Under the minimum: the message, no request
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Below the minimum, since 20 is accepted next.
        type(d, R.id.quantityEditText, "19.99");
        d.findViewById(R.id.payButton).performClick();
        idle();
        assertEquals(main.getString(R.string.quantity_minimum), ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        type(d, R.id.quantityEditText, "20");
        d.findViewById(R.id.payButton).performClick();
        // The dialog closes once the server returns the payment reference.
        waitFor(() -> !d.isShowing());
        Intent tab = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        // The page opened for card payment carries the reference that the server returned.
        assertEquals(Connector.URL + "pago/?referencia=P00001", tab.getDataString());
    }

    @Test
    public void theHeaderPayButtonPaysByCodiOrPaypal() {
        linkContract("100234", "PRESA");
        MainActivity main = home(1);
        clickText(main, R.string.download_your_receipt);
        ListView receipts = contractScreen(main, 1 + 4);
        View header = receipts.getAdapter().getView(0, null, receipts);

        header.findViewById(R.id.payButton).performClick();
        idle();
        Dialog d = shown(main, PayDialog.class).getDialog();
        // CoDi takes the same server path as card and opens the same payment page.
        d.findViewById(R.id.codiRadioButton).performClick();
        d.findViewById(R.id.payButton).performClick();
        waitFor(() -> !d.isShowing());
        // The server gave the same reference as in the card test.
        assertEquals(Connector.URL + "pago/?referencia=P00001", shadowOf(main).getNextStartedActivity().getDataString());

        header.findViewById(R.id.payButton).performClick();
        idle();
        Dialog p = shown(main, PayDialog.class).getDialog();
        p.findViewById(R.id.paypalRadioButton).performClick();
        p.findViewById(R.id.payButton).performClick();
        waitFor(() -> !p.isShowing());
        Intent tab = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        // The PayPal link carries its data as query parameters.
        Uri url = tab.getData();
        assertEquals("100234", url.getQueryParameter("contrato"));
        assertEquals("611.15", url.getQueryParameter("monto"));
        // The account holder's full name, in upper case.
        assertEquals("MARÍA FERNANDA LÓPEZ HERNÁNDEZ", url.getQueryParameter("nombre"));
        // Only checked as non-empty.
        assertTrue(url.getQueryParameter("magnes").length() > 0);
    }

    @Test
    public void aRowTakesOnlyItsOwnContractsBalanceAndPaysOnlyWhenPayable() throws Exception {
        linkContract("100234", "PRESA");
        linkContract("100567", "JACAL");
        MainActivity main = home(2);
        // getItems with a number returns only that contract.
        Contract debtor = Contract.getItems(db(), "100234").get(0), upToDate = Contract.getItems(db(), "100567").get(0);
        // A null view lets the handler build its own row view.
        ContractRowViewHandler row = new ContractRowViewHandler(main, null);
        row.setContract(debtor);
        // its answer comes back while the main thread is busy
        Thread.sleep(1000);
        // the row is reused for another contract before the first answer is run
        new ContractRowViewHandler(main, row.getView()).setContract(upToDate);
        idle();
        // The first contract's late answer was not applied to the reused row.
        assertNotEquals(String.format("$%.1f", 611.15), text(row.getView(), R.id.balanceTextView));
        // Only the second contract's answer fills the row.
        waitFor(() -> text(row.getView(), R.id.balanceTextView).equals(main.getString(R.string.up_to_date)));

        ContractRowViewHandler unpayable = new ContractRowViewHandler(main, null);
        unpayable.setContract(debtor);
        // Waits until the debt is shown, so the click below acts on a loaded row.
        waitFor(() -> unpayable.getView().findViewById(R.id.balanceTextView).getVisibility() == View.VISIBLE);
        // Not payable: clicking the row opens no PayDialog.
        unpayable.setPayable(false);
        unpayable.getView().performClick();
        idle();
        assertNull(shown(main, PayDialog.class));
    }

    // ---------------------------------------------------------------- helpers

    /** Home, once its carousel shows the featured news and the linked contracts. */
    private static MainActivity home(int contracts) {
        MainActivity main = launch();
        assertTrue(screen(main) instanceof MainFragment);
        // Polls until the database and the carousel agree: pages = featured news + contracts + 1
        // add page. For example, 2 featured news and 1 contract give 4 pages.
        waitFor(() -> {
            long news = News.getItems(db()).stream().filter(News::isDestacada).count();
            return news > 0 && Contract.getItems(db(), "").size() == contracts
                    && carousel(main).getAdapter().getCount() == news + contracts + 1;
        });
        return main;
    }

    private static ViewPager carousel(MainActivity main) {
        // The carousel is backed by a ViewPager, reached through getViewPager.
        return ((CarouselView) main.findViewById(R.id.carouselView)).getViewPager();
    }

    private static PayDialog payFromCarousel(MainActivity main) {
        ViewPager pager = carousel(main);
        // The page at count - 2 is the last contract page; its balance must be shown before a
        // click opens PayDialog.
        View page = (View) pager.getAdapter().instantiateItem(pager, pager.getAdapter().getCount() - 2);
        waitFor(() -> page.findViewById(R.id.balanceTextView).getVisibility() == View.VISIBLE);
        page.performClick();
        idle();
        return shown(main, PayDialog.class);
    }

    /** The contract screen once its receipts have come from the server. */
    private static ListView contractScreen(MainActivity main, int rows) {
        // Runs the pending transaction so the contract screen is on screen before it is checked.
        idle();
        assertTrue(screen(main) instanceof ContractFragment);
        ListView list = screen(main).getView().findViewById(R.id.listView);
        // Ready once the adapter has the expected rows and the latest dialog, the progress one, is
        // no longer showing.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return list;
    }

    private static void clickText(MainActivity main, int text) {
        // The label's parent is what takes the click.
        View view = find(screen(main).getView(), main.getString(text));
        ((View) view.getParent()).performClick();
        idle();
    }

    /**
     * A depth-first search that returns the first TextView whose whole text matches, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Set<String> references(View list) {
        Set<String> numbers = new HashSet<>();
        ViewGroup references = list.findViewById(R.id.referencesLayout);
        // Each child of the references layout is a TextView holding one contract number.
        for (int i = 0; i < references.getChildCount(); i++) numbers.add(((TextView) references.getChildAt(i)).getText().toString());
        return numbers;
    }

    private static SQLiteDatabase db() {
        // The same Database instance the app uses, so the test reads what the app stored.
        return Database.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
    }

    private static <T extends DialogFragment> T shown(MainActivity main, Class<T> type) {
        T found = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Keeps the last showing dialog of that type, or returns null when none is showing.
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
                found = type.cast(f);
        }
        return found;
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String text(Dialog dialog, int id) {
        // A dialog's views are searched from its window's decor view.
        return TestSupport.text(dialog.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return TestSupport.text(view, id);
    }
}
