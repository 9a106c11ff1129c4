/*
 * Declares queries over call detail records. Both readProtocolsWithPage overloads return a page of
 * protocol strings matched by date range and call filters. readSessionsByProtocols loads the full
 * records for such a list of protocols. readByFilters pages records directly, with fewer filters.
 * The last two methods report the newest record's date and a count within a date range.
 */
package com.obroro.recording.api.services;

import com.obroro.recording.api.entities.JCdr;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

/**
 * Service interface for recording sessions.
 */
public interface IRecordingService {

    /**
     * The extension filter is a list, so several extensions can be matched at once, and paging
     * follows the given PageRequest.
     */
    Page<String> readProtocolsWithPage(Date initialDate, Date finalDate, String linkedId, String source,
                                       String destination,
                                       List<String> byExtension, String type, String trunk, String accountCode,
                                       String route, PageRequest pageRequest);

    /**
     * This overload also takes a list of protocols. When it is given, it filters by those protocols
     * instead of linkedId.
     */
    Page<String> readProtocolsWithPage(Date initialDate, Date finalDate, String linkedId, List<String> protocolos,
                                       String source, String destination, List<String> byExtension, String type,
                                       String trunk, String accountCode,
                                       String route, PageRequest pageRequest);

    List<JCdr> readSessionsByProtocols(List<String> protocols);

    /**
     * Unlike the protocol queries, this has no extension, trunk or account code filters and
     * returns whole records.
     */
    Page<JCdr> readByFilters(Date initialDate, Date finalDate, String linkedId,
                                              String source, String destination, String type, String route,
                                              PageRequest pageRequest);

    Date readDateFromLastRecord();

    /**
     * Counts recordings with dates between the two bounds.
     */
    long countRecordingsBetweenDates(Date initialDate, Date finalDate);
}
