package epic.mychart.android.library.appointments.viewmodels;

// Marker interface for future appointment objects.
public interface FutureAppointmentMarker {
}
