/*
 * Shows scrollable, centred text over a centred icon, with a title and soft-key labels. The
 * constructor wraps each paragraph to the screen width, and layoutParagraphs computes each
 * paragraph's top and height. paint uses those values to draw only the paragraphs near the scroll
 * position. The keys scroll or close the dialog; closing sets a flag under the dialog's monitor
 * and wakes showAndWait, which blocks its caller until then and returns whether the left soft key
 * was used.
 */
package unnamed;

import dare.mobile.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas, отображающий прокручиваемый многострочный текст
 * с заголовком и подписями софт-кнопок.
 */
public final class TextDialog extends Canvas {
    /** Элементы текста */
    private TextWrapper[] paragraphs;
    private int[] paragraphTops;    // y-позиция начала каждого абзаца в пикселях
    private int[] paragraphHeights; // общая высота каждого абзаца (количество строк * lineHeight)
    private int contentHeight;      // общая высота контента
    /**
     * Starts at -topMargin so that content y 0 lands just below the title; paint subtracts it from
     * each paragraph top.
     */
    private int scrollY;            // текущая позиция скролла
    private int lineHeight;         // высота одной строки
    /** Шрифты, используемые в составе диалога */
    private BitmapFont menuFont = Midlet.getMenuFont();
    private BitmapFont textFont = Midlet.getSmallFont();
    private int viewHeight;         // высота видимой области для текста
    private int topMargin;          // место для заголовка
    private TextLabel title;
    private TextLabel leftText;
    private TextLabel rightText;
    /** Картинка, рисуемая по центру экрана */
    private CachedImage icon;
    private MenuScreen listener;
    /**
     * Set true only by the left soft key; the no key and the right soft key set it false, and FIRE
     * leaves it unchanged.
     */
    private boolean accepted;
    /**
     * Guarded by the dialog's monitor; showAndWait waits until it turns true.
     */
    private boolean dismissed;

    /**
     * Конструктор диалога для показа многострочного сообщения.
     * 
     * @param listener  Объект меню, показываемый после закрытия диалога.
     * @param lista     Абзацы текста.
     * @param icon      Иконка для диалога.
     * @param title     Заголовок для диалога.
     * @param leftText  Подпись левой софт кнопки. 
     * @param rightText Подпись правой софт кнопки (см. параметр <code>leftText</code>).
     */
    public TextDialog(MenuScreen listener, TextLabel[] lista, CachedImage icon, String title, String leftText, String rightText) {        
        this.listener = listener;
        this.icon = icon;
        this.setFullScreenMode(true);
        
        if (title != null) {
            this.title = new TextLabel(title);
        }
        if (leftText != null) {
            this.leftText = new TextLabel(leftText);
        }
        if (rightText != null) {
            this.rightText = new TextLabel(rightText);
        }
        
        paragraphs = new TextWrapper[lista.length];
        // Подготавливаем текст - разбиваем на строки
        for (int i = 0; i < lista.length; i++) {
            // Each paragraph is wrapped in the small font with padding 4.
            TextWrapper wrapped = new TextWrapper(lista[i], 4);
            wrapped.wrap(getWidth(), textFont);
            paragraphs[i] = wrapped;
        }
        
        layoutParagraphs();
    }
    
    /**
     * Рассчитывает позицию каждого абзаца
     */
    private void layoutParagraphs() {
        this.paragraphTops = new int[paragraphs.length];
        this.paragraphHeights = new int[paragraphs.length];
        
        int currentY = 0;
        
        // Each line is one small-font cell plus 4 pixels, and the title band is one menu-font cell
        // plus 4; for example, a cellHeight of 8 gives a lineHeight of 12.
        lineHeight = textFont.cellHeight + 4;
        topMargin = menuFont.cellHeight + 4;
        // One line height at the bottom is kept free for the soft-key labels.
        viewHeight = getHeight() - topMargin - lineHeight;
        
        for (int i = 0; i < paragraphs.length; i++) {
            TextWrapper wrapped = paragraphs[i];
            wrapped.wrap(getWidth(), textFont);
            
            TextLabel[] lines = wrapped.lines;
            // An empty paragraph still takes one line; with lineHeight 12, paragraphs of 3, 0 and
            // 2 lines get tops 0, 36 and 48 and a contentHeight of 72.
            int height = lines.length>0 ? lines.length * lineHeight : lineHeight;
            
            paragraphTops[i] = currentY;
            paragraphHeights[i] = height;
            currentY += height;
        }
        
        contentHeight = currentY;
        scrollY = -topMargin; // Начинаем с первой строки
    }
    
    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The icon is drawn before the clip is set, so it sits behind the text and is not cut to
        // the text area.
        g.drawImage(icon.getImage(), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        // Text is clipped to the band between the title and the bottom label line.
        g.setClip(0, topMargin, getWidth(), viewHeight);
        int centerX = getWidth() / 2;
        if (paragraphs != null && paragraphs.length > 0) {
            int startParagraph = -1;
            int endParagraph = -1;
            
            // Находим видимые абзацы
            for (int i = 0; i < paragraphs.length; i++) {
                int paragraphTop = paragraphTops[i];
                int paragraphHeight = paragraphHeights[i];
                
                // The first paragraph whose bottom reaches the scroll position starts the range,
                // and the scan stops at the first paragraph that starts more than a screen height
                // below it.
                if (startParagraph == -1 && paragraphTop + paragraphHeight >= scrollY) {
                    startParagraph = i;
                    endParagraph = i;
                }
                if (paragraphTop > scrollY + getHeight()) {
                    break;
                }
                endParagraph = i;
            }
            
            // Рисуем видимые абзацы
            for (int i = startParagraph; i <= endParagraph; i++) {
                // Subtracting the scroll offset maps a content y to a screen y.
                int paragraphStartY = paragraphTops[i] - scrollY;
                TextLabel lines[] = paragraphs[i].lines;
                
                for (int j = 0; j < lines.length; j++) {
                    TextDrawer.drawRow(lines[j], textFont, g, centerX - textFont.labelWidth(lines[j])/2, 
                            paragraphStartY + j * lineHeight, 2);
                }
            }
        }
        // The clip is reset so that the title and the soft-key labels outside the text band are
        // drawn.
        g.setClip(0, 0, getWidth(), getHeight());
        if (title != null)TextDrawer.drawRow(title, menuFont, g, centerX - menuFont.labelWidth(title)/2, 2, 0);
        if (leftText != null) TextDrawer.drawRow(leftText, textFont, g, 2, getHeight() - 2 - textFont.cellHeight, 2);
        if (rightText != null) TextDrawer.drawRow(rightText, textFont, g, getWidth() - 2 - textFont.labelWidth(rightText), getHeight() - 2 - textFont.cellHeight, 2);
    }

    public final void keyRepeated(int keyCode) {
        // Held keys repeat the press, so holding an arrow keeps scrolling.
        keyPressed(keyCode);
    }

    public final void keyPressed(int keyCode) {
        if (keyCode == SaveStorage.noKey) {
            accepted = false;
            dismiss();
        } else if (keyCode == SaveStorage.leftSoftKey) {
            accepted = true;
            dismiss();
        } else if (keyCode == SaveStorage.rightSoftKey) {
            accepted = false;
            dismiss();
        } else {
            // Arrow keys scroll in steps of 8 pixels within the content bounds, and FIRE closes
            // the dialog.
            switch (getGameAction(keyCode)) {
                case UP:
                    // Обработка скролла с помощью стрелок
                    if (scrollY > -topMargin) {
                        scrollY -= 8; // Шаг скролла
                        if (scrollY < -topMargin) {
                            scrollY = -topMargin;
                        }
                        repaint();
                    }
                    break;
                case DOWN:
                    // Обработка скролла с помощью стрелок
                    if (scrollY + topMargin + viewHeight <= contentHeight) {
                        scrollY += 8; // Шаг скролла
                        if (scrollY + topMargin + viewHeight > contentHeight) {
                            scrollY = contentHeight - (topMargin + viewHeight);
                        }
                        repaint();
                    }                    
                    break;
                // FIRE closes the dialog without touching accepted, which is still false for a new
                // dialog.
                case FIRE:
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    private void dismiss() {        
        // The flag and notifyAll share the dialog's monitor, so showAndWait cannot miss the
        // wake-up between its check and its wait.
        synchronized (this) {
            dismissed = true;
            notifyAll();
        }
        // The listener screen is shown after the waiting thread is woken.
        if (listener != null) listener.show();
    }

    public static boolean showAndWait(MenuScreen sender, String text, String title, String leftText, String rightText, CachedImage canvas) {
        TextLabel list[] = new TextLabel[1];
        list[0] = new TextLabel(text);
        
        TextDialog d = new TextDialog(sender, list, canvas, title, leftText, rightText);
        Midlet.show(d);
        // Blocks the calling thread until a key handler dismisses the dialog; an interrupt ends
        // the wait early and returns accepted as it stands.
        synchronized (d) {
                try {
                        while (!d.dismissed) {
                                d.wait();
                        }
                } catch (InterruptedException ex) {
                }
        }
        
        return d.accepted;
    }
}
