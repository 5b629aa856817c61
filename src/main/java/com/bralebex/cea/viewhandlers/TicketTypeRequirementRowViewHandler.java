/*
 * Builds one input row of a form for a single TicketTypeRequirement, showing only the widgets that
 * suit its type: a text or number field, an image or video picker, a contract picker or a
 * single-choice option list. setTicketTypeRequirement must run before any click or any call to
 * getTicketTypeRequirement, because every listener and that getter read the ticketTypeRequirement
 * field. The answer reaches the requirement's valor in two ways. Image and video callbacks write
 * it at once. Contract, option and typed answers are held in fields or widgets and copied into
 * valor only when getTicketTypeRequirement runs.
 */
package com.bralebex.cea.viewhandlers;

import android.app.Activity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bralebex.cea.R;
import com.bralebex.cea.data.Contract;
import com.bralebex.cea.data.Database;
import com.bralebex.cea.data.TicketTypeRequirement;
import com.bralebex.cea.data.TicketTypeRequirementOption;
import com.bralebex.cea.dialogs.ContractAddDialog;
import com.bralebex.cea.dialogs.ContractSelectDialog;
import com.bralebex.cea.dialogs.TicketTypeRequirementOptionDialog;
import com.bralebex.cea.utils.CameraHandler;
import com.bralebex.cea.utils.Utils;

import java.util.Calendar;

/**
 * The same requirement object that was passed in is edited in place and returned, so callers that
 * keep the instance see every valor change.
 */
public class TicketTypeRequirementRowViewHandler extends ViewHandler {

    private TextView nameTextView;
    private TextView descriptionTextView;
    private EditText answerEditText;
    private TextView answerTextView;
    private RelativeLayout contractLayout;
    private TextView contractSelectTextView;
    private LinearLayout contractInfoLayout;
    private TextView contractTextView;
    private ImageView removeContractImageView;
    private TextView ownerTextView;
    private TextView addressTextView;
    private LinearLayout optionsLayout;
    private TextView optionSelectTextView;
    private ImageView imageView;
    private ImageView iconImageView;

    private TicketTypeRequirement ticketTypeRequirement;
    /**
     * Contract chosen in the select or add dialog. It is null until one is chosen and is set back
     * to null by the remove icon.
     */
    private Contract contract;
    /**
     * Option chosen in the option dialog. It stays null until the first selection and is only
     * replaced by a later one.
     */
    private TicketTypeRequirementOption ticketTypeRequirementOption;

    public TicketTypeRequirementRowViewHandler(Activity activity) {
        super(activity);
        view = LayoutInflater.from(activity).inflate(R.layout.view_ticket_type_requirement_row, null);
        nameTextView = view.findViewById(R.id.nameTextView);
        descriptionTextView = view.findViewById(R.id.descriptionTextView);
        answerEditText = view.findViewById(R.id.answerEditText);
        answerTextView = view.findViewById(R.id.answerTextView);
        contractLayout = view.findViewById(R.id.contractLayout);
        contractSelectTextView = view.findViewById(R.id.contractSelectTextView);
        contractInfoLayout = view.findViewById(R.id.contractInfoLayout);
        contractTextView = view.findViewById(R.id.contractTextView);
        removeContractImageView = view.findViewById(R.id.removeContractImageView);
        ownerTextView = view.findViewById(R.id.ownerTextView);
        addressTextView = view.findViewById(R.id.addressTextView);
        optionsLayout = view.findViewById(R.id.optionsLayout);
        optionSelectTextView = view.findViewById(R.id.optionSelectTextView);
        iconImageView = view.findViewById(R.id.iconImageView);
        imageView = view.findViewById(R.id.imageView);
        // Clicks are handled only for image and video requirements, and any other type ignores
        // them. The picker draws its preview into imageView.
        imageView.setOnClickListener(view -> {
            if (ticketTypeRequirement.getTipo_id() == TicketTypeRequirement.TYPE_IMAGE) {
                CameraHandler cameraHandler = new CameraHandler((FragmentActivity) activity);
                cameraHandler.setUseGallery(true);
                cameraHandler.setGalleryButtonText(activity.getString(R.string.use_gallery));
                cameraHandler.setCameraButtonText(activity.getString(R.string.use_camera));
                cameraHandler.setCancelText(activity.getString(R.string.close));
                cameraHandler.launchForImage(imageView, bitmap -> {
                    // The millisecond timestamp gives each capture a distinct file name, so a new
                    // picture does not overwrite an earlier saved one.
                    String fileName = "ticketTypeRequirement_" + Calendar.getInstance().getTimeInMillis();
                    Utils.bitmapToFile(activity, bitmap, fileName);
                    // valor holds the Base64 content of the saved file, not its name, so the
                    // answer is complete as soon as the picker returns.
                    ticketTypeRequirement.setValor(Utils.fileToBase64(activity, fileName));
                });
            } else if (ticketTypeRequirement.getTipo_id() == TicketTypeRequirement.TYPE_VIDEO) {
                CameraHandler cameraHandler = new CameraHandler((FragmentActivity) activity);
                cameraHandler.setVideo(true);
                cameraHandler.setUseGallery(true);
                cameraHandler.launchForVideo(imageView, fileName -> {
                    // The bitmap preview is cleared and the play icon is shown instead, because a
                    // video has no still image here.
                    imageView.setImageBitmap(null);
                    iconImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_play));
                    String base64 = Utils.fileToBase64(activity, fileName);
                    Log.w(getClass().toString(), "fileName: " + fileName + " base64: " + base64);
                    ticketTypeRequirement.setValor(base64);
                    Log.w(getClass().toString(), "xxxx");
                });
            }
        });
        contractLayout.setOnClickListener(view -> {
            // When Contract.getItems returns no contracts, the add dialog opens instead of the
            // select dialog. Both callbacks fill the same views.
            int contractCount = Contract.getItems(Database.getInstance(getActivity()).getReadableDatabase(), "").size();
            if (contractCount > 0) {
                ContractSelectDialog contractSelectDialog = new ContractSelectDialog();
                contractSelectDialog.setOnSelect(contract -> {
                    // Only the field is set here. valor gets the contract number later, in
                    // getTicketTypeRequirement.
                    this.contract = contract;
                    removeContractImageView.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the prompt's space, so the layout does not
                    // shift when the contract details appear in its place.
                    contractSelectTextView.setVisibility(View.INVISIBLE);
                    contractInfoLayout.setVisibility(View.VISIBLE);
                    contractTextView.setText(contract.getContrato());
                    ownerTextView.setText(contract.getNombre());
                    addressTextView.setText(contract.getDireccion());
                });
                contractSelectDialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "");
            } else {
                ContractAddDialog contractAddDialog = new ContractAddDialog();
                contractAddDialog.setOnAddContract(contract -> {
                    this.contract = contract;
                    removeContractImageView.setVisibility(View.VISIBLE);
                    contractSelectTextView.setVisibility(View.INVISIBLE);
                    contractInfoLayout.setVisibility(View.VISIBLE);
                    contractTextView.setText(contract.getContrato());
                    ownerTextView.setText(contract.getNombre());
                    addressTextView.setText(contract.getDireccion());
                });
                contractAddDialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "");
            }
        });
        removeContractImageView.setOnClickListener(view -> {
            // valor is cleared too, so a removed contract is neither sent nor counted as filled.
            contract = null;
            ticketTypeRequirement.setValor("");
            removeContractImageView.setVisibility(View.INVISIBLE);
            contractSelectTextView.setVisibility(View.VISIBLE);
            contractLayout.setVisibility(View.VISIBLE);
            contractInfoLayout.setVisibility(View.INVISIBLE);
        });
        optionsLayout.setOnClickListener(view -> {
            // load is called before getOpciones is handed to the dialog, so the list is read from
            // the database on each click.
            ticketTypeRequirement.load(Database.getInstance(getActivity()).getReadableDatabase());
            TicketTypeRequirementOptionDialog ticketTypeRequirementOptionDialog = new TicketTypeRequirementOptionDialog();
            ticketTypeRequirementOptionDialog.setTicketTypeRequirementOptions(this.ticketTypeRequirement.getOpciones());
            ticketTypeRequirementOptionDialog.setOnSelect(ticketTypeRequirementOption -> {
                this.ticketTypeRequirementOption = ticketTypeRequirementOption;
                TicketTypeRequirementOptionRowViewHandler ticketTypeRequirementOptionRowViewHandler = new TicketTypeRequirementOptionRowViewHandler(getActivity(), null);
                ticketTypeRequirementOptionRowViewHandler.setTicketTypeRequirementOption(ticketTypeRequirementOption);
                // Old views are removed first, so after repeated selections the layout shows one
                // row, the latest option.
                optionsLayout.removeAllViews();
                optionsLayout.addView(ticketTypeRequirementOptionRowViewHandler.getView());
            });
            ticketTypeRequirementOptionDialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "");
        });
    }

    /**
     * Copies the current answer into valor and returns the requirement. For a contract it stores
     * the contract number. For a single-choice list it stores the option's consecutivo as text, so
     * 3 becomes "3". In both cases a missing selection leaves valor as it was. Image and video are
     * skipped because their callbacks already set valor. Every other type, including info, takes
     * the trimmed edit text, so "  12 " becomes "12".
     */
    public TicketTypeRequirement getTicketTypeRequirement() {
        if (ticketTypeRequirement.getTipo_id() == TicketTypeRequirement.TYPE_CONTRACT) {
            if (contract != null) {
                ticketTypeRequirement.setValor(contract.getContrato());
            }
        } else if (ticketTypeRequirement.getTipo_id() == TicketTypeRequirement.TYPE_SINGLE_CHOICE_LIST) {
            if (ticketTypeRequirementOption != null) {
                ticketTypeRequirement.setValor(ticketTypeRequirementOption.getConsecutivo() + "");
            }
        } else if (ticketTypeRequirement.getTipo_id() != TicketTypeRequirement.TYPE_IMAGE && ticketTypeRequirement.getTipo_id() != TicketTypeRequirement.TYPE_VIDEO) {
            ticketTypeRequirement.setValor(answerEditText.getText().toString().trim());
        }
        return ticketTypeRequirement;
    }

    /**
     * Binds the requirement to the row and sets each widget's visibility for its type. A type that
     * matches no branch leaves visibility as inflated. The image's grandparent view is the
     * container that is shown or hidden as a whole for image and video.
     */
    public void setTicketTypeRequirement(TicketTypeRequirement ticketTypeRequirement) {
        this.ticketTypeRequirement = ticketTypeRequirement;
        nameTextView.setText(ticketTypeRequirement.getRequisito());
        descriptionTextView.setText(ticketTypeRequirement.getDescripcion());
        // An empty description collapses with GONE, so no blank line is left under the name.
        descriptionTextView.setVisibility(ticketTypeRequirement.getDescripcion().length() > 0 ? View.VISIBLE : View.GONE);
        if (ticketTypeRequirement.getTipo_id() == TicketTypeRequirement.TYPE_IMAGE) {
            answerEditText.setVisibility(View.GONE);
            answerTextView.setVisibility(View.GONE);
            contractLayout.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.GONE);
            // The image row starts with an add-image icon, and the picker later draws the chosen
            // picture into imageView.
            iconImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_add_image));
            ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.VISIBLE);
        } else if (ticketTypeRequirement.getTipo_id() == TicketTypeRequirement.TYPE_TEXT) {
            answerEditText.setVisibility(View.VISIBLE);
            answerEditText.setHint(ticketTypeRequirement.getRequisito());
            // Text answers take up to three lines with suggestions turned off, and the requirement
            // name is used as the hint.
            answerEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            answerEditText.setMaxLines(3);
            answerEditText.setLines(3);
            answerTextView.setVisibility(View.GONE);
            contractLayout.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.GONE);
        } else if (ticketTypeRequirement.getTipo_id() == TicketTypeRequirement.TYPE_INFO) {
            answerEditText.setVisibility(View.GONE);
            answerTextView.setVisibility(View.GONE);
            contractLayout.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.GONE);
        } else if (ticketTypeRequirement.getTipo_id() == TicketTypeRequirement.TYPE_INTEGER) {
            answerEditText.setVisibility(View.VISIBLE);
            answerEditText.setHint(ticketTypeRequirement.getRequisito());
            // Integer answers get the numeric keyboard with no decimal point, on a single line.
            answerEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            answerEditText.setMaxLines(1);
            answerEditText.setLines(1);
            answerTextView.setVisibility(View.GONE);
            contractLayout.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.GONE);
        } else if (ticketTypeRequirement.getTipo_id() == TicketTypeRequirement.TYPE_DECIMAL) {
            answerEditText.setVisibility(View.VISIBLE);
            answerEditText.setHint(ticketTypeRequirement.getRequisito());
            // The decimal flag lets the numeric keyboard enter a decimal point.
            answerEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            answerEditText.setMaxLines(1);
            answerEditText.setLines(1);
            answerTextView.setVisibility(View.GONE);
            contractLayout.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.GONE);
        } else if (ticketTypeRequirement.getTipo_id() == TicketTypeRequirement.TYPE_VIDEO) {
            answerEditText.setVisibility(View.GONE);
            answerTextView.setVisibility(View.GONE);
            contractLayout.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.GONE);
            iconImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_video));
            ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.VISIBLE);
        } else if (ticketTypeRequirement.getTipo_id() == TicketTypeRequirement.TYPE_CONTRACT) {
            answerEditText.setVisibility(View.GONE);
            answerTextView.setVisibility(View.GONE);
            contractLayout.setVisibility(View.VISIBLE);
            // Contract details and the remove icon stay hidden until a contract is selected or
            // added.
            contractInfoLayout.setVisibility(View.INVISIBLE);
            removeContractImageView.setVisibility(View.INVISIBLE);
            optionsLayout.setVisibility(View.GONE);
            ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.GONE);
        } else if (ticketTypeRequirement.getTipo_id() == TicketTypeRequirement.TYPE_SINGLE_CHOICE_LIST) {
            answerEditText.setVisibility(View.GONE);
            answerTextView.setVisibility(View.GONE);
            contractLayout.setVisibility(View.GONE);
            // The contract details are collapsed for list requirements, and only the option area
            // is shown.
            contractInfoLayout.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.VISIBLE);
            ((ViewGroup) imageView.getParent().getParent()).setVisibility(View.GONE);
        }
    }
}
