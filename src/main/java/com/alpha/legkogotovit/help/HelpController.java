/*
 * Shows one-time tips on the app's screens. Each event id maps to a HelpEvent holding a text, an
 * anchor view id and an optional follow-up event, and a tip counts as seen once a settings key for
 * its id exists. Callers pass events to listen. An unseen tip opens either as a QuickAction popup
 * at its anchor or, in hidden mode, as a small point popup near the title that reopens the tip
 * when tapped. A seen tip is skipped on to its follow-up. Closing or tapping a tip switches to
 * hidden mode, so later tips in a chain appear as the point.
 */
package com.alpha.legkogotovit.help;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.alpha.legkogotovit.R;
import com.alpha.legkogotovit.core.BaseFuncExtended;
import com.alpha.legkogotovit.items.ActionItem;
import com.alpha.legkogotovit.tools.PopupWindows;
import com.alpha.legkogotovit.tools.QuickAction;

import java.util.HashMap;

/*
 * Координатор помощи пользователю. Содержит перечень ключевых событий в приложении, на основе которых имеется
 * возможность оказания советов пользователю.
 */

public class HelpController implements QuickAction.OnActionItemClickListener {
	
	private final String TAG="HelpController";
	/**
	 * Prefix of the per-event settings key. Only the key's presence is checked, so event 9 counts
	 * as seen once "helpEvent_9" is stored.
	 */
	private final String FLAG="helpEvent_";
	
	/**
	 * EVENT_NO_EVENT ends a chain in relationElement. The real ids must stay 0 to 21 with no gaps,
	 * because hasNext looks events up by index from 0 up to the map size.
	 */
	public static int EVENT_NO_EVENT=-1;
	public static int EVENT_FIRST_APP_START=0;
	public static int EVENT_HOW_TO_DISABLE_HC=1;
	public static int EVENT_ABOUT_GLOBAL_MENU=2;
	public static int EVENT_ABOUT_BUTTONS=3;
	public static int EVENT_ABOUT_SAVED_RECIPES=4;
	public static int EVENT_ABOUT_ONLINE_RECIPES=5;
	public static int EVENT_ABOUT_RECIPES_HISTORY=6;
	public static int EVENT_ABOUT_SORTING=7;
	public static int EVENT_NO_NETWORK=8;
	public static int EVENT_OPEN_RECIPE=9;
	public static int EVENT_SHARE_RECIPE=10;
	public static int EVENT_RECIPE_BUTTONS=11;
	public static int EVENT_OPEN_SHARING_INGREDIENTS=12;
	public static int EVENT_ADD_INGREDIENT=13;
	public static int EVENT_SET_INGREDIENTS_SIZES=14;
	public static int EVENT_INGREDIENTS_SEND_TYPES=15;
	public static int EVENT_OPEN_TIMERS=16;
	public static int EVENT_ADD_TIMER=17;
	public static int EVENT_OPEN_CACHE_DOWNLOADER=18;
	public static int EVENT_ABOUT_LOCKED_CATEGORIES=19;
	public static int EVENT_SELECT_CATEGORIES=20;
	public static int EVENT_UPDATE_CATEGORIES=21;

	
	/**
	 * Id of the last event opened through detectHelp. The point's click handler and
	 * onWindowDissmis reopen this id, not the id stored on the point view.
	 */
	private int currentEvent=0;
	
	private BaseFuncExtended bf;
	private HelpController self;
	private View rootView;
	private QuickAction qAction;
	private PopupWindows pWindow;
	/**
	 * Settings key that stores the hidden mode; getProps reads it back, so a new controller starts
	 * in the mode the last one left.
	 */
	private String flagIsHiden="pref_hide_help_controller";
	private View helpPointView;
	private boolean isEnabled=true;
	/**
	 * When true, unseen tips appear as the point instead of the full popup.
	 */
	private boolean isHiden=false;
	/**
	 * Stops a second show of the point from being posted; only hideHelpPoint clears it.
	 */
	private boolean isHelpPointShowing=false;
	private int rootWidth=0;
	
	// Данные событий 
	
	
	private HashMap<Integer,HelpEvent> data=new HashMap<Integer, HelpEvent>();
	
	
	/**
	 * pWindow must exist before init, because buildHelpPoint sets its content view. Settings are
	 * read first so the first listen call uses the stored mode.
	 */
	public HelpController( BaseFuncExtended bf_, View rootView_) {
		this.bf=bf_;
		this.rootView=rootView_;
		this.self=this;
		pWindow=new PopupWindows(this.bf.getUI().getApplicationContext());
			
		getProps();
		buildQuickAction();
		init();
	}
	
	private void getProps(){
		// The stored setting is a disable switch, so it is negated. Both default to false, which
		// means enabled with full tips on first run.
		this.isEnabled=!bf.getFromSettings(R.string.pref_disable_help_controller, false);
		this.isHiden=bf.getFromSettings(flagIsHiden, false);
	}
	/**
	 * Re-reads the settings. Turning the helper off closes any open hint and the point, and later
	 * listen calls do nothing.
	 */
	public void refresh(){
		this.getProps();
		if (!isEnabled) { qAction.dismiss(); hideHelpPoint(); }
	}

	/**
	 * Runs when the tip popup closes. Hidden mode is switched on so the next tip appears as the
	 * point. The point is shown for currentEvent when that tip is still unseen (closed without a
	 * tap) or when hasNext finds an unseen event that has a follow-up.
	 */
	private void onWindowDissmis(){				
		this.hide();		
		if (this.hasNext() || !isShowed(this.currentEvent)) {
			this.showHelpPoint(data.get(this.currentEvent));
		}
	} 
	
	private void hideHelpPoint(){
		bf.handle().postDelayed(new Runnable() {
            public void run() {
            	   // Loops until the window reports it is closed, clearing the flag on each pass;
            	   // if nothing is showing after the 250 ms delay, the flag is left as it was.
            	   while (self.pWindow.isShowed()) {// убеждаемся в том, что PopUp скрылся
            		   isHelpPointShowing=false;
            		   self.pWindow.setDismissed(true);
                       self.pWindow.dismiss(); 
                   }  
            }
        }, 250);
	}
	
	private void showHelpPoint(final HelpEvent event){	
		if (!isHelpPointShowing) {		
			// Posted to rootView so the title's position and size are read after layout.
			rootView.post(new Runnable() {
	             public void run(){
					try{
						self.pWindow.setDismissed(false);		
						self.pWindow.preShow();	
						self.helpPointView.setId(event.id);
						self.isHelpPointShowing=true;
						View root=rootView.findViewById(R.id.titlePlace);
						int[] location = new int[2];
						root.getLocationOnScreen(location); 
						Rect anchorRect = new Rect(location[0], location[1], location[0]
								+ root.getWidth(), location[1] + root.getHeight()); 
								
						int rootHeight;
						helpPointView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);						
						rootHeight = helpPointView.getMeasuredHeight();							
						// Width is measured and cached only on the first show.
						if (rootWidth==0) rootWidth = helpPointView.getMeasuredWidth();
						
						int xPos = 0;  
						int screenHeight = bf.getDisplayParams("height");
						int dyTop = anchorRect.top;
						int dyBottom = screenHeight - anchorRect.bottom;
						// The point goes on the side of the title with more room. Example: a title
						// spanning 40 to 100 on a screen 1280 high gives dyTop 40 and dyBottom
						// 1180, so it goes below with yPos 100.
						boolean onTop = (dyTop > dyBottom) ? true : false;
						self.pWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
						
						int yPos;
						if (onTop) { 
							// When above is chosen but the point is taller than the space above
							// it, yPos is fixed at 15 instead of going negative.
							if (rootHeight > dyTop) { 
								yPos=15;
							} else {
								yPos = anchorRect.top - rootHeight;
							}
						} else {
							yPos = anchorRect.bottom;
						}
								
						self.pWindow.showAtLoaction(root, 0, xPos, yPos);
					} catch (Exception e){
						e.printStackTrace();
					}
	             }
	         });
		} else {
			// If the point is already up, only its id is switched to the new event.
			helpPointView.setId(event.id);
		}
	}
	
	private void init(){
		buildEvents();	
		buildHelpPoint();
	}
	
	// Есть ли в цепочке текущего события ещё не показанные подсказки
	
	private boolean hasNext(){
		// Returns true only if the current event has a follow-up and some event in the map that
		// has a follow-up is still unseen. The scan covers every event, not just the current
		// chain: with 0, 1 and 2 seen but 5 unseen, current event 0 gives true.
		HelpEvent currentItem = this.data.get(this.currentEvent);
		if (currentItem.relationElement!=EVENT_NO_EVENT) {
			int count = this.data.size();
			for (int i=0;i<count;i++){
				// Looking events up by index relies on the keys being exactly 0 to size minus 1.
				HelpEvent d = data.get(i);
				if (d.relationElement!=EVENT_NO_EVENT) {
					if (!isShowed(d.id)) return true;
				}
			}
		}
		
		return false;
	}
	 
	
	private void buildHelpPoint(){
		// One point view is inflated and reused for every event.
		helpPointView = bf.getTemplate(R.layout.template_help_point);
		helpPointView.setContentDescription("point");
		helpPointView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		
		
		helpPointView.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				try{		
					// A tap switches back to full tips, closes the point and reopens currentEvent.
					// An unseen tip opens as the popup; a seen one is skipped along its chain by
					// listen.
					self.showing();
					self.hideHelpPoint();
					self.listen(currentEvent);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		});
			
		pWindow.setContentView(helpPointView);
	}
	
	private void buildQuickAction(){	
		// A fresh QuickAction is made here and again before every tip in showHelp, so each popup
		// holds a single item whose action id is the event id; onItemClick receives that id.
		qAction = new QuickAction(bf.getUI().getApplicationContext()); 
		qAction.setDismissed(true);
		qAction.setOnActionItemClickListener(this);
		qAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
				self.onWindowDissmis();
			}
		});
	}
	
	public void listen(int event){
		// Does nothing while disabled. An unseen event is shown, and a seen one is handed to
		// onItemClick as if tapped, which moves on to its follow-up. Example: with 0 and 1 seen,
		// listen(0) runs onItemClick for 0, then 1, then calls detectHelp(2).
		if (isEnabled) {		
			if (!this.isShowed(event)) {	
				this.detectHelp(event);
			} else {
				if (isEnabled)	this.onItemClick(qAction, 0, event);		
			}
		}
	}
	
	private void detectHelp(int event){		
		// Ids not in the map are ignored and leave currentEvent unchanged.
		if (data.containsKey(event)) {		
			this.currentEvent=event;
			if (!isHiden) this.showHelp(data.get(event));
			else this.showHelpPoint(data.get(event));
		}
	}
	
	private boolean isShowed(int event){
		return bf.containsInSettings(FLAG+event);
	}
	
	private void showHelp(final HelpEvent helpEvent) {
		// Rebuilt so the popup holds only this event's item.
		this.buildQuickAction();
		qAction.addActionItem(new ActionItem(helpEvent.id, helpEvent.text));	
		// Shown after rootView's pending layout, so the anchor can be found and placed.
		rootView.post(new Runnable() {
             public void run(){
				// A hint whose view this screen lacks (the global menu when it is switched off)
				// points at the title instead.
				View anchor = rootView.findViewById(helpEvent.anchorId);
				qAction.show(anchor != null ? anchor : rootView.findViewById(R.id.titlePlace));
             }
         });	
	}
	
	private void buildEvents(){		
		// Arguments are id, anchor view id, text and follow-up id. The chains are 0→1→2→3, 5→7,
		// 9→10→11, 12→13→14→15, 16→17 and 18→19→20→21; the rest stand alone. Event 2 has anchor 0,
		// so it falls back to the title.
		this.data.put(EVENT_FIRST_APP_START, new HelpEvent(EVENT_FIRST_APP_START, R.id.titlePlace, "Вас приветствует интерактивный помощник Легко готовить. В процессе работы с приложением он будет помогать вам подсказками, если вверхнем левом углу присутствует иконка 'i' - для этого экрана доступны подсказки. [Для продолжения нажмите на это уведомление]", EVENT_HOW_TO_DISABLE_HC));
		this.data.put(EVENT_HOW_TO_DISABLE_HC, new HelpEvent(EVENT_HOW_TO_DISABLE_HC, R.id.buttonMainMenu, "Интерактивный помощник можно отключить в пункте меню 'Настройки'. Если у вас возникли какие-то сложности, вы можете воспользоваться пунктом меню 'Обратная связь' для получения помощи.", EVENT_ABOUT_GLOBAL_MENU));
		this.data.put(EVENT_ABOUT_GLOBAL_MENU, new HelpEvent(EVENT_ABOUT_GLOBAL_MENU, 0, "Перед вами главный экран. В нем собраны основные функции  и возможности приложения.", EVENT_ABOUT_BUTTONS));    	
    	this.data.put(EVENT_ABOUT_BUTTONS, new HelpEvent(EVENT_ABOUT_BUTTONS, R.id.button_to_saved, "Внизу экрана расположены кнопки навигации. Они позволяют Вам переключаться между разделами 'Сохраненные рецепты', 'Онлайн рецепты' и 'История просмотренных рецептов. Так же, Вы можете делать это жестами по экрану слева направо или справа налево'", EVENT_NO_EVENT));
    	this.data.put(EVENT_ABOUT_SAVED_RECIPES, new HelpEvent(EVENT_ABOUT_SAVED_RECIPES, R.id.titlePlace, "Вы находитесь в разделе 'Сохраненные рецепты'. Здесь отображаются рецепты, которые вы сохранили в процессе использования приложения", EVENT_NO_EVENT));
    	this.data.put(EVENT_ABOUT_ONLINE_RECIPES, new HelpEvent(EVENT_ABOUT_ONLINE_RECIPES, R.id.titlePlace, "Вы перешли в раздел 'Онлайн рецепты'. Все рецепты в этой категории собраны в разделы и подразделы. Любой понравившийся рецепт вы можете сохранить для дальнейшего просмотра без подключения к сети интернет.", EVENT_ABOUT_SORTING));
    	this.data.put(EVENT_ABOUT_RECIPES_HISTORY, new HelpEvent(EVENT_ABOUT_RECIPES_HISTORY, R.id.titlePlace, "Это раздел 'История просмотренных рецептов'. В нем отображаются несколько последних просмотренных вами рецептов.", EVENT_NO_EVENT));    	
    	this.data.put(EVENT_ABOUT_SORTING, new HelpEvent(EVENT_ABOUT_SORTING, R.id.button_sort_list, "Функция сортировки поможет вам выстроить список рецептов в удобной последовательности.", EVENT_NO_EVENT));   
    	this.data.put(EVENT_NO_NETWORK, new HelpEvent(EVENT_NO_NETWORK, R.id.titlePlace, "Кажется сейчас подключение к сети интернет отсутствует. В таком случае вам доступны только сохраненные ранее рецепты в разделе 'Сохраненные рецепты'", EVENT_NO_EVENT));
    	this.data.put(EVENT_OPEN_RECIPE, new HelpEvent(EVENT_OPEN_RECIPE, R.id.titlePlace, "Вы находитесь в рецепте. Этот экран содержит фото рецепта, его краткое и полное описание. Под рецептом вы найдете отзывы пользовтелей об этом и других рецептах.", EVENT_SHARE_RECIPE));    	
    	this.data.put(EVENT_SHARE_RECIPE, new HelpEvent(EVENT_SHARE_RECIPE, R.id.shareIngradientsText, "Вы можете отправить ингредиенты рецепта в качестве списка покупок родным или знакомым, а также сохранить его себе или поделиться рецептом в социальных сетях.", EVENT_RECIPE_BUTTONS));    	
    	this.data.put(EVENT_RECIPE_BUTTONS, new HelpEvent(EVENT_RECIPE_BUTTONS, R.id.handlerm, "При помощи кнопок управления вы можете перейти к предыдущему рецепту, вернуться к списку категорий, просмотреть список рецептов текущей категории не покидая рецепт, сохранить рецепт на устройство или перейти к следующему рецепту в категории. Осуществление навигации между рецептами так же возможно жестами по экрану слева направо и справа налево.", EVENT_NO_EVENT));
    	this.data.put(EVENT_OPEN_SHARING_INGREDIENTS, new HelpEvent(EVENT_OPEN_SHARING_INGREDIENTS, R.id.titlePlace, "Чтобы сформировать список ингредиентов — отметьте необходимые ингредиенты галками.", EVENT_ADD_INGREDIENT));    	
    	this.data.put(EVENT_ADD_INGREDIENT, new HelpEvent(EVENT_ADD_INGREDIENT, R.id.button_addIngredient, "Если в списке нет нужных ингредиентов — вы можете воспользоваться функцией 'Добавить ингредиент'.", EVENT_SET_INGREDIENTS_SIZES));    	
    	this.data.put(EVENT_SET_INGREDIENTS_SIZES, new HelpEvent(EVENT_SET_INGREDIENTS_SIZES, R.id.titlePlace, "Укажите необходимое количество в полях напротив ингредиентов.", EVENT_INGREDIENTS_SEND_TYPES));    	
    	this.data.put(EVENT_INGREDIENTS_SEND_TYPES, new HelpEvent(EVENT_INGREDIENTS_SEND_TYPES, R.id.button_sendlist, "Вы можете отправить список как в смс (есть возможность отправки транслитом), так и перенести список в другое приложение.", EVENT_NO_EVENT));    	
    	this.data.put(EVENT_OPEN_TIMERS, new HelpEvent(EVENT_OPEN_TIMERS, R.id.titlePlace, "Кухонные таймеры помогут вам вовремя снять с плиты или достать из духовки приготавливаемое блюдо, а виджет для рабочего стола — позволит вам узнать о текущем состоянии таймера прямо со стола вашего устройства.", EVENT_ADD_TIMER));    	
    	this.data.put(EVENT_ADD_TIMER, new HelpEvent(EVENT_ADD_TIMER, R.id.button_add_timer, "Просто создайте новый таймер, задайте ему имя и время. Так же, вы можете указать свою мелодию для звонка в  настройках приложения.", EVENT_NO_EVENT));    	
    	this.data.put(EVENT_OPEN_CACHE_DOWNLOADER, new HelpEvent(EVENT_OPEN_CACHE_DOWNLOADER, R.id.titlePlace, "Данный раздел предоставляет вам возможность загрузить все доступные в приложении рецепты на устройство. ", EVENT_ABOUT_LOCKED_CATEGORIES));    	
    	this.data.put(EVENT_ABOUT_LOCKED_CATEGORIES, new HelpEvent(EVENT_ABOUT_LOCKED_CATEGORIES, R.id.titlePlace, "По умолчанию доступна только одна категория рецептов, но Вы можете разблокировать все оставшиеся за символическую плату, тем самым поддержав развитие проекта и получив возможность бесплатного обновления загруженных категорий.", EVENT_SELECT_CATEGORIES));
    	this.data.put(EVENT_SELECT_CATEGORIES, new HelpEvent(EVENT_SELECT_CATEGORIES, R.id.titlePlace, "Отметьте галками интересующие вас категории. Вверху вы видите размер загружаемых данных, а так же доступное свободное место на устройстве, что поможет вам избежать лишних трат на оплату интернет трафика.", EVENT_UPDATE_CATEGORIES));    	
    	this.data.put(EVENT_UPDATE_CATEGORIES, new HelpEvent(EVENT_UPDATE_CATEGORIES, R.id.titlePlace, "Обновление уже загруженных рецептов производится по тому же принципу в разделе 'Загруженные'.", EVENT_NO_EVENT));
	}

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		// Marked seen before the follow-up is processed, so reaching this event again through
		// listen skips it instead of showing it. hide() makes the next tip in the chain appear as
		// the point.
		this.bf.putToSettings(FLAG+actionId, true);
		source.dismiss();
		this.hide();
		
		// The follow-up goes through listen: an unseen one appears as the point, and a seen one is
		// skipped further along. At the end of a chain the point is closed.
		if (this.data.get(actionId).relationElement!=EVENT_NO_EVENT) this.listen(this.data.get(actionId).relationElement); 
		else this.hideHelpPoint();
	}
	
	public void dismiss(){
		qAction.dismiss();
	}
	
	public void onDestroy(){
		// Both windows are marked dismissed before closing.
		this.pWindow.setDismissed(true);
		this.pWindow.dismiss();
		this.qAction.setDismissed(true);
		this.qAction.dismiss();
	}

	public boolean isEnabled() {
		return isEnabled;
	}
	
	
	/**
	 * Persists full-tip mode, so later listen calls open the popup directly.
	 */
	public void showing(){
		this.isHiden=false;
		this.bf.putToSettings(this.flagIsHiden, false);
	}
	
	public void hide(){
		// Persists hidden mode, so later unseen tips appear as the point until it is tapped.
		this.isHiden=true;
		this.bf.putToSettings(this.flagIsHiden, true);
	}
	
}
