/*
 * Lets the user submit an invoice number and an amount for the contest held by the hosting
 * ContestActivity. onActivityCreated takes the contest JSON and image cache from that activity and
 * passes them to refresh, which fills in the logo and the two field labels and clears the inputs.
 * The button runs facturar, which checks that both fields are filled and asks for confirmation. It
 * then sends the pair, with the contest ID and the stored user ID, through ServerClient. The
 * shared responseHandler closes the progress dialog kept in the progress field and reports success
 * or failure, clearing the inputs only after a valid JSON reply.
 */
package com.alvivo.android.fifcoclub.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alvivo.android.fifcoclub.ContestActivity;
import com.alvivo.android.fifcoclub.R;
import com.alvivo.android.fifcoclub.ui.UrlImageView;
import com.alvivo.android.fifcoclub.utils.ImageCache;
import com.alvivo.android.fifcoclub.utils.ServerClient;
import com.alvivo.android.fifcoclub.utils.UiUtils;
import com.alvivo.android.fifcoclub.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FacturarFragment extends BaseFragment
{

	private View rootView;
	private UrlImageView contestLogo;
	private EditText facturaField;
	private EditText montoField;
	private TextView facturaLabel;
	private TextView montoLabel;
	
	private JSONObject data;
	private ImageCache imageCache;
	private ProgressDialog progress;
	private AlertDialog confirmDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_facturar, container, false);

		contestLogo = (UrlImageView) rootView.findViewById(R.id.contestLogo);
		facturaLabel = (TextView) rootView.findViewById(R.id.facturaLabel);
		facturaField = (EditText) rootView.findViewById(R.id.facturaField);
		montoField = (EditText) rootView.findViewById(R.id.montoField);
		montoLabel = (TextView) rootView.findViewById(R.id.montoLabel);
		
		Button continueButton = (Button) rootView.findViewById(R.id.facturarButton);
		continueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// No view is needed here, because facturar ignores its argument.
				facturar(null);
			}
		});
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Touching anywhere on the background closes the soft keyboard; returning false lets the
		// touch still reach other handlers.
		rootView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputManager.hideSoftInputFromWindow((null == getActivity().getCurrentFocus()) ? null : getActivity().getCurrentFocus().getWindowToken(), 0);  
				return false;
			}
		});
		
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The cast ties this fragment to ContestActivity; hosting it in any other activity throws
		// ClassCastException.
		ContestActivity contestActivity = (ContestActivity) getActivity();
		
		this.data = contestActivity.getData();
		this.imageCache = contestActivity.getImageCache();
		
		refresh(data, imageCache);
	}

	@Override
	public void refresh(JSONObject data, ImageCache imageCache)
	{
		// Stored so that facturar sends the ID of the contest shown most recently.
		this.data = data;
		this.imageCache = imageCache;
		
		// The keys are read in order, so a missing one stops the rest: without TIPO_MONTO the logo
		// is loaded, but both labels and both inputs stay as they were.
		try
		{
			String imageSrc = data.getString("LOGO");
			UiUtils.loadImageUrl(imageCache, contestLogo, imageSrc);
			
			montoLabel.setText(data.getString("TIPO_MONTO"));
			montoField.setText("");
			
			facturaLabel.setText(data.getString("TIPO_FACTURA"));
			facturaField.setText("");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void facturar(View view)
	{
		final String factura = facturaField.getText().toString();
		final String monto = montoField.getText().toString();
		
		InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.hideSoftInputFromWindow((null == getActivity().getCurrentFocus()) ? null : getActivity().getCurrentFocus().getWindowToken(), 0);
		
		// Only emptiness is checked; any non-empty text, even spaces, goes on to the confirmation.
		if (factura.isEmpty() || monto.isEmpty())
		{
			// Mostrar un dialogo con un error
			UiUtils.showErrorAlert(getActivity(), R.string.alerta, R.string.debe_llenar_los_campos);
		}
		else
		{
			// Preguntar si son correctos los datos
			String message = "Por favor verifique que los datos introducidos sean los correctos.\n  - " + facturaLabel.getText() + ": " + factura + "\n  - " + montoLabel.getText()
					+ ": " + monto;
			
			// The confirmation repeats each value under its current label. For example, labels A
			// and B with values 123 and 5000 give the lines "  - A: 123" and "  - B: 5000".
			confirmDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.verifique).setMessage(message).setCancelable(true)
					.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The dialog is kept in a field because responseHandler, not this
							// listener, closes it.
							progress = UiUtils.showSendingDataDialog(getActivity());
							
							try
							{
								UserPreferences prefs = new UserPreferences(getActivity());
								ServerClient.facturar(data.getString("ID"), prefs.getUserId(), factura, monto, responseHandler);
							}
							catch (JSONException e)
							{
								e.printStackTrace();
								
								// A contest without an ID never reaches the server, so the dialog
								// is closed here instead.
								progress.dismiss();
								UiUtils.showErrorAlert(getActivity(), R.string.error_label, R.string.server_error_msg);
							}
						}
					}).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							confirmDialog.dismiss();
						};
					}).show();
		}
	}
	
	/**
	 * One handler serves every submission, and both callbacks dismiss the dialog in progress
	 * before doing anything else.
	 */
	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler()
	{
	    @Override
	    public void onSuccess(int statusCode, Header[] headers, byte[] responseData)
	    {
	    	progress.dismiss();
	    	
	    	// When validateResponse rejects the reply, nothing more happens here and the inputs
	    	// keep their values.
	    	if (false == ServerClient.validateResponse(getActivity(), responseData))
	    		return;
	    	
	    	try
	    	{
	    		String jsonString = new String(responseData, "UTF-8");
	    		// The parsed object is discarded; parsing only confirms that the body is a JSON
	    		// object, and a failure skips the success dialog and leaves the inputs filled.
	    		new JSONObject(jsonString);
	    		
	    		UiUtils.showInfoDialog(getActivity(), R.string.felicidades, R.string.meta_cerca);
	    		
    			facturaField.setText("");
    			montoField.setText("");
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    	}
		}
	    
	    @Override
	    public void onFailure(int statusCode, Header[] headers, byte[] responseData, Throwable error)
	    {
	    	progress.dismiss();
            UiUtils.showErrorAlert(getActivity(), R.string.error_label, R.string.server_error_msg);
    	}
	};
}
