// Title of the WELCOME SMS (kept with the message, not sent).
'Welcome';
