DROP PROCEDURE IF EXISTS VisitAppointmentReport
