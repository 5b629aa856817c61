/*
 * Shows one contract as a header row followed by its receipts, and lets the user open a receipt
 * PDF or remove the contract. setContract must be called before the fragment is shown; without a
 * contract the fragment pops itself. The list is drawn first from the local database, then
 * refreshed after the Connector fetches receipts and then payments, one after the other. Rows come
 * from index paths: section 0 holds the single contract header and section 1 the receipts.
 * updateList rebuilds the index paths, and the ListViewDataSource callbacks read them.
 */
package com.bralebex.cea.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bralebex.cea.MainActivity;
import com.bralebex.cea.R;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.Contract;
import com.bralebex.cea.data.Database;
import com.bralebex.cea.data.Receipt;
import com.bralebex.cea.dialogs.MessageDialog;
import com.bralebex.cea.utils.ListViewDataSource;
import com.bralebex.cea.utils.Utils;
import com.bralebex.cea.viewhandlers.ContractViewHandler;
import com.bralebex.cea.viewhandlers.ReceiptRowViewHandler;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.util.ArrayList;

public class ContractFragment extends Fragment implements ListViewDataSource.ListViewDataSourceListener, AdapterView.OnItemClickListener {

    private Contract contract;
    private ListView listView;
    private ListViewDataSource listViewDataSource;
    /**
     * Created the first time the header row is requested and reused afterwards, so the header
     * keeps a single view.
     */
    private ContractViewHandler contractViewHandler;

    private ArrayList<Receipt> receipts;
    /**
     * Maps each list position to a section and row; updateList rebuilds it together with receipts
     * so the two stay aligned.
     */
    private ArrayList<ListViewDataSource.IndexPath> indexPaths;

    public ContractFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contract, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no contract set, the fragment pops and stops before any views or listeners are set
        // up.
        if (contract == null) {
            Utils.popFragment(getActivity());
            return;
        }

        listView = view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        listViewDataSource = new ListViewDataSource(listView, this);

        setHasOptionsMenu(false);

        // Shows whatever is already stored before the network calls finish.
        updateList();

        KProgressHUD progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        Connector connector = new Connector(getActivity());
        // Payments are requested only after receipts succeed. The spinner is dismissed on
        // whichever path ends the chain: a receipts failure, or any payments reply.
        connector.getReceipts(contract, new Connector.ResponseGetReceiptsInterface() {
            @Override
            public void onResponse(int status, String message, ArrayList<Receipt> response) {
                if (status == Connector.STATUS_OK) {
                    connector.getPayments(contract, new Connector.ResponseNoDataInterface() {
                        @Override
                        public void onResponse(int status, String message) {
                            progressHUD.dismiss();
                            if (status == Connector.STATUS_OK) {
                                // The list is rebuilt only when both calls succeed; a failure
                                // leaves the first local draw and shows the message.
                                updateList();
                                return;
                            }

                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    });

                } else {
                    progressHUD.dismiss();
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a contract onViewCreated has asked for the pop; nothing here can be shown.
        if (contract == null) return;

        getActivity().setTitle(contract.getContrato());

        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).showBackButton();
    }

    /**
     * onStop empties MainActivity's shared accessory text, its views and its click listener, so
     * the next screen does not inherit them.
     */
    @Override
    public void onStop() {
        super.onStop();

        ((MainActivity) getActivity()).getAccessoryTextView().setText("");
        ((MainActivity) getActivity()).getAccessoryLayout().removeAllViews();
        ((MainActivity) getActivity()).getAccessoryLayout().setOnClickListener(null);
    }

    // region ListViewDataSourceListener methods

    @Override
    public int getNumberOfRows(ListViewDataSource listViewDataSource) {
        return indexPaths.size();
    }

    @Override
    public View getContentView(ListViewDataSource listViewDataSource, View reuseView, int row) {
        ListViewDataSource.IndexPath indexPath = indexPaths.get(row);
        if (indexPath.getSection() == 0) {
            // Built only once; its remove action opens the confirmation in removeContract.
            if (contractViewHandler == null) {
                contractViewHandler = new ContractViewHandler(getActivity(), null);
                contractViewHandler.setOnRemove(this::removeContract);
                contractViewHandler.setContract(contract);
            }
            return contractViewHandler.getView();
        }

        // The header view is never recycled as a receipt row: a missing view or a recycled header
        // gets a newly inflated receipt layout.
        if (reuseView == null || reuseView == contractViewHandler.getView()) {
            reuseView = LayoutInflater.from(getActivity()).inflate(R.layout.view_receipt_row, null);
        }

        // A new handler binds the receipt at this index path's row onto the reused view.
        ReceiptRowViewHandler receiptRowViewHandler = new ReceiptRowViewHandler(getActivity(), reuseView);
        receiptRowViewHandler.setReceipt(receipts.get(indexPath.getRow()));
        return reuseView;
    }

    // endregion

    // region AdapterView.OnItemClickListener methods

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ListViewDataSource.IndexPath indexPath = indexPaths.get(position);
        // Taps on the header row are ignored.
        if (indexPath.getSection() == 0) {
            return;
        }

        Receipt receipt = receipts.get(indexPath.getRow());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The receipt URL is opened as a PDF through a chooser, so any app that handles that type
        // can be picked.
        intent.setDataAndType(Uri.parse(receipt.getUrl_recibo()), "application/pdf");
        startActivity(Intent.createChooser(intent, ""));
    }

    // endregion

    private void removeContract() {
        // Asks for confirmation first. Only Yes calls the Connector, and a successful removal pops
        // this screen; No closes the dialog and does nothing.
        new MessageDialog()
                .setTitle(getActivity().getString(R.string.sure_you_want_to_remove_this_reference))
                .setPositive1(getActivity().getString(R.string.yes), new MessageDialog.OnPositive1() {
                    @Override
                    public void onPositive1() {
                        KProgressHUD progressHUD = KProgressHUD.create(getActivity())
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setCancellable(false)
                                .setAnimationSpeed(2)
                                .setDimAmount(0.5f)
                                .show();
                        new Connector(getActivity()).removeContract(contract, new Connector.ResponseNoDataInterface() {
                            @Override
                            public void onResponse(int status, String message) {
                                progressHUD.dismiss();
                                if (status == Connector.STATUS_OK) {
                                    Utils.popFragment(getActivity());
                                } else {
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                })
                .setPositive2(getActivity().getString(R.string.no), () -> {

                })
                .show(getActivity().getSupportFragmentManager(), "");
    }

    private void updateList() {
        receipts = Receipt.getItems(Database.getInstance(getActivity()).getReadableDatabase(), contract);
        indexPaths = new ArrayList<>();
        // Called with section 0 and count 1 for the header, then with section 1 and the receipt
        // count.
        Utils.fillIndexPaths(indexPaths, 0, 1);
        Utils.fillIndexPaths(indexPaths, 1, receipts.size());

        // Scroll state is saved before reloading and restored afterwards, so a refresh keeps the
        // user's place in the list.
        Parcelable state = listView.onSaveInstanceState();
        listViewDataSource.loadData();
        listView.onRestoreInstanceState(state);
    }

    /**
     * Must be called before the view is created; otherwise onViewCreated pops the fragment.
     */
    public void setContract(Contract contract) {
        this.contract = contract;
    }
}
