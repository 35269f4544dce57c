/*
 * Shows one supplier decoded by Gson from the "supplier" intent extra: its text fields, a phone
 * list, a square image switcher and, when there are two or more images, a row of thumbnails.
 * Images are fetched one at a time in array order. getNextImage starts an ATGetSupplierImage for
 * currentDownloadIndex, and ImageReturned stores the bitmap, updates the views, advances the index
 * and requests the next image. imagesDictionary is shared with the thumbnail click handler, which
 * can only show images that have already arrived. The vote buttons send 1 or -1 through
 * ATVoteSupplier. The message button opens Talk, first collecting temporary user details when
 * needed. onCreate must find the views before filling them and build the switcher and thumbnails
 * before any image is requested.
 */
package com.teltalix.pensoutemaqui.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.gson.Gson;
import com.teltalix.pensoutemaqui.R;
import com.teltalix.pensoutemaqui.appambient.AndroidSystemUtil;
import com.teltalix.pensoutemaqui.appambient.Flags;
import com.teltalix.pensoutemaqui.businessentities.Phone;
import com.teltalix.pensoutemaqui.businessentities.Supplier;

import java.util.HashMap;
import java.util.Map;

public class SupplierDetails extends Activity {

	private Supplier supplier;
	ImageSwitcher isCurrentImage;
	/**
	 * Index of the image shown in the large view; it starts at 0, so the first downloaded image is
	 * displayed there.
	 */
	int selectedThumb = 0;
	LinearLayout llThumbsWrapper;
	Button btnSendMessage;
	TextView tvPhones;
	/**
	 * Maps an image index to its downloaded bitmap; an entry exists only after ImageReturned has
	 * run for that index.
	 */
	Map<Integer, Bitmap> imagesDictionary = new HashMap<Integer, Bitmap>();
	ImageView btnPositive;
	ImageView btnNegative;

	private View.OnClickListener onThumbnailClick = new View.OnClickListener() {

		@Override
		public void onClick(View clickedView) {
			// Relies on a thumbnail's position in llThumbsWrapper matching its image index, since
			// thumbnails are added in image order.
			int newIndex = llThumbsWrapper.indexOfChild(clickedView);
			if (newIndex != selectedThumb) {
				if (imagesDictionary.containsKey(newIndex)) {
					// Pega e seta a imagem atual selecionada
					Drawable d = new BitmapDrawable(
							imagesDictionary.get(newIndex));
					isCurrentImage.setImageDrawable(d);
				}
				// Updated even when the image is not yet downloaded, so ImageReturned shows it in
				// the large view once it arrives.
				selectedThumb = newIndex;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supplierdetails);
		String json = getIntent().getStringExtra("supplier");
		supplier = new Gson().fromJson(json, Supplier.class);
		setTitle(supplier.title);

		initViewReferences();
		createImageView();
		createThumbnailComponents();
		fillTextViews();
		getImages();
		initEvents();
	}

	private void createImageView() {
		// Descobre o tamanho da tela
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;

		// Configura imageSwitcher para a tela
		int tamanhoMaximoImagem = 750;
		// The image is square: a 720 px wide screen gives 670 px, and 800 px or wider gives the
		// 750 px cap.
		int height = (screenWidth) < tamanhoMaximoImagem + 50 ? screenWidth - 50
				: tamanhoMaximoImagem;

		isCurrentImage = (ImageSwitcher) findViewById(R.id.isCurrentImage);
		isCurrentImage.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {
				ImageView myView = new ImageView(getApplicationContext());
				myView.setScaleType(ImageView.ScaleType.FIT_XY);
				myView.setLayoutParams(new FrameLayout.LayoutParams(height,
						height));
				return myView;
			}
		});
	}

	private void initViewReferences() {
		btnSendMessage = (Button) findViewById(R.id.btnSendMessage);
		btnPositive = (ImageView) findViewById(R.id.btnPositive);
		btnNegative = (ImageView) findViewById(R.id.btnNegative);
		tvPhones = (TextView) findViewById(R.id.tvPhones);
	}

	private void initEvents() {
		View.OnClickListener onVoteClick = new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				// The clicked view decides the vote: btnPositive sends "1" and btnNegative sends
				// "-1".
				new ATVoteSupplier(SupplierDetails.this).execute(Flags.currentLoggedUser.toString(), Flags.currentTempUserId,
						String.valueOf(supplier.id), clickedView == btnPositive ? "1" : "-1");
			}
		};
		btnPositive.setOnClickListener(onVoteClick);
		btnNegative.setOnClickListener(onVoteClick);
		btnSendMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				String tempUserName = AndroidSystemUtil
						.getTempUserName(SupplierDetails.this);
				// A user who is not logged in (id below 1) and has no stored temporary name must
				// give details first.
				if (Flags.currentLoggedUser < 1 && (tempUserName.equals(""))) {
					// Preciso pedir nome e telefone antes de entar na
					// tela de conversacao
					Intent tempUserSettingsIntent = new Intent(
							SupplierDetails.this, TempDetailsSettings.class);
					startActivityForResult(tempUserSettingsIntent,
							TempDetailsSettings.REQUEST_CODE);
				} else {
					// Sou usuario temporario e ja tenho nome ou sou
					// usuario
					// persistido
					// Nao permitir que o usuario crie topico com ele
					// proprio
					if (Flags.currentLoggedUser > 0
							&& Flags.currentLoggedUser == supplier.userId) {
						Toast.makeText(SupplierDetails.this,
								"Não envie mensagens para si mesmo!",
								Toast.LENGTH_SHORT).show();
					} else {
						// Entra no modo conversacao dentro do topico
						showTalkActivity();
					}
				}

			}
		});
	}

	private void showTalkActivity() {
		String supplierUserImage=supplier.userImageName;
		// Falls back to the first supplier image's thumbnail when the user image is null or blank.
		if ((supplier.userImageName==null||supplier.userImageName.trim().length()==0)&& supplier.images!=null&&supplier.images.length>0){
			//Nao tem imagem de usuario, pega a primeira imagem do fornecedor para criar thumbnail
			supplierUserImage=supplier.images[0].thumbnail;
		}
		Intent talk = new Intent(SupplierDetails.this, Talk.class);
		talk.putExtra("contactName", supplier.title);
		talk.putExtra("contactUserId", supplier.userId);
		talk.putExtra("contactThumbnail", supplierUserImage);
		startActivity(talk);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Talk opens only on RESULT_OK; a cancelled details screen leaves the user here.
		if (requestCode == TempDetailsSettings.REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// Entra no modo conversacao dentro do topico
				showTalkActivity();
			}
		}
	}

	private void createThumbnailComponents() {
		// With zero or one image, no thumbnails are built and llThumbsWrapper stays null, so
		// ImageReturned checks the same length before touching it.
		if (supplier.images.length > 1) {
			llThumbsWrapper = (LinearLayout) findViewById(R.id.llThumbsWrapper);
			for (int i = 0; i < supplier.images.length; i++) {
				ImageView ivThumb = new ImageView(this);
				// A 50 dp square converted to pixels. At density 2.0 this is 100 px, and every
				// thumbnail after the first gets a 60 px left margin.
				int height = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
								.getDisplayMetrics());
				LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(height, height);
				if (i > 0) {
					lParams.setMargins(height * 60 / 100, 0, 0, 0);
				}
				ivThumb.setLayoutParams(lParams);
				ivThumb.setScaleType(ImageView.ScaleType.FIT_XY);
				// The placeholder stays until ImageReturned sets that index's bitmap.
				ivThumb.setImageResource(R.drawable.hourglass);
				ivThumb.setOnClickListener(onThumbnailClick);
				llThumbsWrapper.addView(ivThumb);
			}
		}
	}

	private void fillTextViews() {
		TextView tvDescription = (TextView) findViewById(R.id.tvDescription);
		tvDescription.setText(supplier.description);

		TextView tvAddress = (TextView) findViewById(R.id.tvAddress);
		// An address that is null, empty or only whitespace counts as missing; this also hides the
		// message button further down.
		boolean isAddressEmpty = supplier.address == null || supplier.address.isEmpty()
				|| supplier.address.trim().equals("");
		tvAddress.setText(isAddressEmpty ? "Não informado"
				: supplier.address);

		TextView tvDelivery = (TextView) findViewById(R.id.tvDelivery);
		tvDelivery
				.setText(supplier.delivery ? "Atende em domicílio"
						: "Não atende em domicílio");

		LinearLayout llPhones = (LinearLayout) findViewById(R.id.llPhones);
		// The singular label is used for zero or one phone.
		tvPhones.setText(supplier.phones.length < 2 ? "Telefone" : "Telefones");
		for (int i = 0; i < supplier.phones.length; i++) {
			TextView tvPhone = new TextView(this);
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			tvPhone.setLayoutParams(lParams);
			tvPhone.setTextColor(0x000000);
			tvPhone.setTextAppearance(this,
					android.R.style.TextAppearance_DeviceDefault_Medium);
			Phone p = supplier.phones[i];
			// Public-utility suppliers show only the number. Other suppliers show the company for
			// mobiles or "Fixo" for landlines, then the prefix in parentheses, then the number.
			String company = supplier.isPublicUtility?"":p.isMobile ? p.company : "Fixo";
			tvPhone.setText(company + 
				(supplier.isPublicUtility?"":" (" + p.prefix + ") ") 
					+ p.phoneNumber);
			llPhones.addView(tvPhone);
		}
		
		//Esconde para os casos incomuns de fornecedores incompletos (sem endereço)
		if (isAddressEmpty){
			btnSendMessage.setVisibility(View.GONE);
		}
		if (supplier.isPublicUtility){
			tvDelivery.setVisibility(View.GONE);
		}
	}

	private void getImages() {
		// With no images, nothing is requested and the large view stays empty.
		if (supplier.images.length > 0) {
			getNextImage();
		}
	}

	int currentDownloadIndex = 0;

	private void getNextImage() {
			ATGetSupplierImage atGetImage = new ATGetSupplierImage(this);
			// The supplier id is passed as text, together with the original-size image name at the
			// current index.
			String supplierId = Integer.valueOf(supplier.id).toString();
			String imageName = supplier.images[currentDownloadIndex].original;
			atGetImage.execute(supplierId,imageName);
	}

	/**
	 * Each call belongs to the download for currentDownloadIndex. With 3 images, calls fill
	 * indexes 0, 1 and 2, and the chain stops once the index reaches 3.
	 */
	public void ImageReturned(Bitmap image) {
		imagesDictionary.put(currentDownloadIndex, image);
		if (supplier.images.length > 1) {
			ImageView iv = (ImageView) llThumbsWrapper
					.getChildAt(currentDownloadIndex);
			iv.setImageBitmap(image);
		}
		// Only the selected image goes to the large view, with a fade between the old and new
		// image.
		if (currentDownloadIndex == selectedThumb) {

			Animation in = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in);
			Animation out = AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out);
			isCurrentImage.setInAnimation(in);
			isCurrentImage.setOutAnimation(out);

			Drawable d = new BitmapDrawable(image);
			isCurrentImage.setImageDrawable(d);
		}
		currentDownloadIndex++;
		if (currentDownloadIndex < supplier.images.length) {
			getNextImage();
		}
	}

	public void onSupplierVoted(ATVoteSupplier.SetSupplierReputationResponse result) {
		// Only failure is reported; a successful vote is silent.
		if (!result.Success) {
			Toast.makeText(SupplierDetails.this, "Falha salvando voto.",
					Toast.LENGTH_SHORT).show();
		}
	}

}
