/*
 * Adapts Spring Security's persistent remember-me store to the RememberMeLogins entity.
 * createNewToken saves a series row, and getTokenForSeries reads it back as a
 * PersistentRememberMeToken. updateToken replaces its value and last-use time, and
 * removeUserTokens deletes the rows stored for a username. Rows are found only by series, apart
 * from that delete by username.
 */
package com.pelnenor.ncheck.authentication.config;

import com.pelnenor.ncheck.bo.RememberMeLogins;
import com.pelnenor.ncheck.repository.PersistentTokenRepo;

import java.util.Date;

import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken;
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the remember-me logins of the web sign-in in the database through PersistentTokenRepo.
 */
@Component
public class RememberMeTokenRepository implements PersistentTokenRepository {

	private final PersistentTokenRepo persistentTokenRepo;

	public RememberMeTokenRepository(PersistentTokenRepo persistentTokenRepo) {
		this.persistentTokenRepo = persistentTokenRepo;
	}

	@Override
	public void createNewToken(PersistentRememberMeToken token) {
		persistentTokenRepo.save(new RememberMeLogins(token.getSeries(), token.getUsername(), token.getTokenValue(), token.getDate()));
	}

	@Override
	public void updateToken(String series, String tokenValue, Date lastUsed) {
		// A series with no stored row is skipped rather than created, so an update never brings
		// back a login that was removed.
		RememberMeLogins login = persistentTokenRepo.findBySeries(series);
		if (login != null) {
			login.setToken(tokenValue);
			login.setLastUsed(lastUsed);
			persistentTokenRepo.save(login);
		}
	}

	@Override
	public PersistentRememberMeToken getTokenForSeries(String seriesId) {
		RememberMeLogins login = persistentTokenRepo.findBySeries(seriesId);
		// Null for an unknown series is how PersistentTokenRepository reports no stored login; the
		// entity's lastUsed becomes the token's date.
		return login == null ? null : new PersistentRememberMeToken(login.getUsername(), login.getSeries(), login.getToken(), login.getLastUsed());
	}

	/**
	 * The delete by username runs inside a transaction, as Spring Data's derived delete methods
	 * require.
	 */
	@Override
	@Transactional
	public void removeUserTokens(String username) {
		persistentTokenRepo.deleteByUsername(username);
	}
}
