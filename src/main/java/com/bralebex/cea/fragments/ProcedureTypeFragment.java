/*
 * Shows the full details of one procedure type and opens a WhatsApp chat link so the user can
 * start the procedure. The caller must call setProcedureType before the view is created, because
 * onViewCreated reads the procedureType field to fill every text view, and onResume uses it for
 * the title. setProcedureType passes a readable database to the type's load method. onViewCreated
 * then joins the type's document and resolution lists into HTML. Every text is rendered through
 * Utils.fromHtml, so the stored fields may carry markup.
 */
package com.bralebex.cea.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bralebex.cea.MainActivity;
import com.bralebex.cea.R;
import com.bralebex.cea.data.Database;
import com.bralebex.cea.data.ProcedureType;
import com.bralebex.cea.data.ProcedureTypeDocument;
import com.bralebex.cea.data.ProcedureTypeResolution;
import com.bralebex.cea.utils.Utils;

import java.net.URLEncoder;

public class ProcedureTypeFragment extends Fragment
{
    /**
     * Null until setProcedureType runs. After that, onViewCreated, the start button's handler and
     * onResume all read this same object.
     */
    private ProcedureType procedureType;

    private ScrollView scrollView;
    private TextView descriptionTextView;
    private TextView contactTextView;
    private TextView complaintsTextView;
    private TextView requiredDataTextView;
    private TextView requiredDocumentsTextView;
    private TextView costTextView;
    private TextView responseTimeTextView;
    private TextView validityTextView;
    private TextView resolutionsCriteriaTextView;
    private TextView legalBaseTextView;
    private Button startButton;

    public ProcedureTypeFragment()
    {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_procedure_type, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        scrollView = view.findViewById(R.id.scrollView);
        descriptionTextView = view.findViewById(R.id.descriptionTextView);
        contactTextView = view.findViewById(R.id.contactTextView);
        complaintsTextView = view.findViewById(R.id.complaintsTextView);
        requiredDataTextView = view.findViewById(R.id.requiredDataTextView);
        requiredDocumentsTextView = view.findViewById(R.id.requiredDocumentsTextView);
        costTextView = view.findViewById(R.id.costTextView);
        responseTimeTextView = view.findViewById(R.id.responseTimeTextView);
        validityTextView = view.findViewById(R.id.validityTextView);
        resolutionsCriteriaTextView = view.findViewById(R.id.resolutionsCriteriaTextView);
        legalBaseTextView = view.findViewById(R.id.legalBaseTextView);
        startButton = view.findViewById(R.id.startButton);

        // Each field goes through Utils.fromHtml, so any markup in the stored text is rendered
        // instead of being shown as tags.
        descriptionTextView.setText(Utils.fromHtml(procedureType.getDescripcion()));
        contactTextView.setText(Utils.fromHtml(procedureType.getSDatosContacto()));
        complaintsTextView.setText(Utils.fromHtml(procedureType.getSQuejas()));
        requiredDataTextView.setText(Utils.fromHtml(procedureType.getSDatosRequeridos()));

        // Every description gets a pair of line breaks after it, so each document shows as its own
        // paragraph. For example, documents "A" and "B" give "A<br><br/>B<br><br/>". With no
        // documents the string stays empty and the view is blank.
        String documentsString = "";
        for (ProcedureTypeDocument document : procedureType.getDocumentos_requeridos()) documentsString += document.getDescripcion() + "<br><br/>";
        requiredDocumentsTextView.setText(Utils.fromHtml(documentsString));

        costTextView.setText(Utils.fromHtml(procedureType.getCosto()));
        responseTimeTextView.setText(Utils.fromHtml(procedureType.getSPlazoRespuesta()));
        validityTextView.setText(Utils.fromHtml(procedureType.getSVigencia()));

        String resolutionCriteriaString = "";
        // Built the same way as the documents list: one paragraph per resolution criterion, and an
        // empty string when the list is empty.
        for (ProcedureTypeResolution resolution : procedureType.getCriterios_de_resolucion()) resolutionCriteriaString += resolution.getDescripcion() + "<br><br/>";
        resolutionsCriteriaTextView.setText(Utils.fromHtml(resolutionCriteriaString));

        legalBaseTextView.setText(Utils.fromHtml(procedureType.getSFundamentoJuridico()));

        startButton.setOnClickListener(v ->
        {
            try
            {
                // The message is URL-encoded as UTF-8 so spaces and accented letters survive in
                // the query; a space, for example, becomes "+". ACTION_VIEW lets the system choose
                // which app opens the link.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=+525550100000&text=" + URLEncoder.encode(procedureType.getMensaje_whatsapp(), "UTF-8")));

                getActivity().startActivity(browserIntent);
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The title is set on every resume, so it comes back when the user returns to this screen
        // from another fragment.
        getActivity().setTitle(procedureType.getNombre());

        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).showBackButton();
    }

    /**
     * Must be called before the fragment's view is created. The database comes from the activity's
     * Database instance.
     */
    public void setProcedureType(ProcedureType procedureType)
    {
        this.procedureType = procedureType;

        procedureType.load(Database.getInstance(getActivity()).getReadableDatabase());
    }
}
