/*
 * Resolves message texts by code through Spring's MessageSource, via an accessor bound to one
 * locale that init builds after injection and setLocale replaces for all later lookups.
 */
package com.obroro.recording.api.services.util;

import java.util.Locale;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Component;

@Component
public class JMessage 
{
	@Autowired
	private MessageSource messageSource;
	private MessageSourceAccessor accessor;
	
	public JMessage() {}
	
	@PostConstruct
	private void init()
	{
		// Built here, not in the constructor, because messageSource is only injected after
		// construction.
		this.accessor = new MessageSourceAccessor(messageSource, getDefaultLocale());
	}
	
	public void setLocale(final String locale)
	{
		this.accessor = new MessageSourceAccessor(messageSource, getLocale(locale));
	}
	
	public String getString(final String code)
	{
		return accessor.getMessage(code);
	}
	
	public String getString(final String code, final String... args)
	{
		return accessor.getMessage(code, args);
	}
	
	private Locale getLocale(String loc)
	{
		loc = loc.toLowerCase();
		Locale locale = null;
		// Only "en" or "es" in any case select a locale, e.g. "ES" gives language es, country ES;
		// anything else falls back to the default.
		if(!loc.equals("en") && !loc.equals("es"))
		{
			locale = getDefaultLocale();
		}
		else
		{
			locale = new Locale(loc.toLowerCase(), loc.toUpperCase());
		}
		
		return locale;
	}
	
	private Locale getDefaultLocale()
	{
		return new Locale("", "");
	}
}
