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
     * Returns one page of protocol strings, not whole records. readSessionsByProtocols loads the
     * sessions for a list of protocols.
     */
    Page<String> readProtocolsWithPage(Date beginDate, Date endDate, String ddrn, String source,
                                       String destination,
                                       List<String> protocols, String queueId, String sessionId, String isOutgoing,
                                       String route, PageRequest pageable);

    /**
     * This overload filters by a list of queues, a feed UUID and a direction instead of
     * destination, queue id and isOutgoing.
     */
    Page<String> readProtocolsWithPage(Date beginDate, Date endDate, String matchDestination, List<String> queues,
                                       String ddrn, String source, List<String> protocols, String feedUuid,
                                       String sessionId, String call,
                                       String direction, PageRequest pageable);

    List<JCdr> readSessionsByProtocols(List<String> protocols);

    Page<JCdr> readByFilters(Date beginDate, Date endDate, String ddrn,
                                              String source, String destination, String uuidQueueTarget, String call,
                                              PageRequest pageable);

    Date readDateFromLastRecord();

    long countRecordingsBetweenDates(Date beginDate, Date endDate);
}
