package tv.gallelin.ott.epg;

import tv.gallelin.ott.epg.domain.EPGChannel;
import tv.gallelin.ott.epg.domain.EPGEvent;

/**
 * Receives taps and long presses from the programme guide, plus requests to move the displayed
 * day.
 */
public interface EPGClickListener {

    /**
     * Вызывается при клике на название программы (EPG event)
     */
    void onEventClicked(EPGChannel channel, EPGEvent event);

    /**
     * Вызывается при долгом нажатии на название программы (EPG event)
     */
    void onEventLongClicked(EPGChannel channel, int channelIndex, EPGEvent event);

    /**
     * Вызывается при клике на канал (строка с логотипом канала и номером)
     */
    void onChannelClicked(int position, EPGChannel channel);

    void onChangeDay(String day);

    void onChangeDayToToday();

    void onChangeCurrentEvent(EPGChannel channel, EPGEvent event);

    /**
     * daysOffset is the selected tab's offset from today; tabPosition is that tab, reselected
     * after the change.
     */
    void onChangeDayByOffset(int daysOffset, int tabPosition);

    void onChangeDayLongPress();
}
